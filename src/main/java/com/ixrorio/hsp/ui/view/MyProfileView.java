/*
 * Builds the signed-in member's profile screen. Without a ticket it shows only a waiting-for-login
 * text; otherwise it inflates the profile layout and posts a "profile" request whose callback
 * fills in the nickname and member number. The same callback is posted again after each account
 * reset, so both fields refresh from the new answer.
 */
package com.ixrorio.hsp.ui.view;

import android.view.View;
import android.widget.TextView;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.R;
import com.ixrorio.hsp.core.HSPRequest;
import com.ixrorio.hsp.ui.HSPUiActivity;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;

import org.json.JSONObject;

/**
 * "profile.myprofile": the signed-in member's nickname and member number from the HSP server, and
 * the account reset.
 */
public class MyProfileView implements HSPUiFactory.HSPUiView {
	private static final String TAG = "MyProfileView";

	public View createView(HSPUiActivity activity, HSPUiUri uri) {
		activity.setTitle(ResourceUtil.getString("hsp.title.profile.myprofile"));
		// No ticket means no member is signed in, so no request is sent and the layout is never
		// built.
		if (HSPCore.getInstance().getTicket() == null) {
			TextView notSignedIn = new TextView(activity);
			notSignedIn.setText(ResourceUtil.getString("hsp.common.error.hsp.waitinglogin"));
			return notSignedIn;
		}
		View layout = activity.getLayoutInflater().inflate(R.layout.hsp_profile_myprofile, null);
		final TextView nickname = (TextView) layout.findViewById(R.id.hsp_profile_myprofile_basic_nickname);
		final TextView memberNo = (TextView) layout.findViewById(R.id.hsp_profile_myprofile_detail_memberno_text);
		final HSPRequest.Callback showProfile = new HSPRequest.Callback() {
			public void onResponse(JSONObject answer) {
				HSPResult result = new HSPResult(answer);
				// On a failed answer the two fields keep their previous text.
				if (!result.isSuccess()) {
					Log.d(TAG, "profile failed: " + result);
					return;
				}
				nickname.setText(answer.optString("nickname"));
				// optLong gives 0 when memberNo is missing, so the field then shows "0".
				memberNo.setText(String.valueOf(answer.optLong("memberNo")));
			}
		};
		layout.findViewById(R.id.hsp_profile_myprofile_detail_reset_title).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HSPCore.getInstance().resetAccount(new HSPCore.HSPResetAccountCB() {
					public void onResetAccount(HSPResult result) {
						Log.d(TAG, "reset: " + result);
						// This is posted whether or not the reset succeeded; the reset result is
						// only logged.
						HSPRequest.post("profile", showProfile);
					}
				});
			}
		});
		HSPRequest.post("profile", showProfile);
		return layout;
	}
}
