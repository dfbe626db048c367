/*
 * Builds the ranking screen from an empty-state text, a ListView whose adapter holds one
 * JSONObject per row, and a "ranking/list" request. The request's callback appends the answer's
 * rankings in the order the server sends them. Until rows arrive, or when none come, the list
 * shows the empty text instead.
 */
package com.ixrorio.hsp.ui.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.R;
import com.ixrorio.hsp.core.HSPRequest;
import com.ixrorio.hsp.ui.HSPUiActivity;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "ranking.list": the game's scores from the HSP server, best first, a row each with nickname and
 * score.
 */
public class RankingListView implements HSPUiFactory.HSPUiView {
	private static final String TAG = "RankingListView";

	public View createView(final HSPUiActivity activity, HSPUiUri uri) {
		activity.setTitle(ResourceUtil.getString("hsp.title.ranking.list"));
		View layout = activity.getLayoutInflater().inflate(R.layout.hsp_ranking_list_layout, null);
		final ListView list = (ListView) layout.findViewById(R.id.hsp_ranking_list_list);
		// The empty text is added to the layout and then set as the list's empty view.
		// setEmptyView only switches its visibility, so the text has to be in the layout to
		// appear.
		TextView empty = new TextView(activity);
		empty.setText(ResourceUtil.getString("hsp.ranking.noranking"));
		((ViewGroup) layout).addView(empty);
		list.setEmptyView(empty);
		// Resource id 0 is never inflated, because getView is overridden and inflates its own row
		// layout.
		final ArrayAdapter<JSONObject> rows = new ArrayAdapter<JSONObject>(activity, 0) {
			@Override
			public View getView(int position, View row, ViewGroup parent) {
				// A recycled row is reused, and only its two texts are set again.
				if (row == null) {
					row = activity.getLayoutInflater().inflate(R.layout.hsp_ranking_list_row, parent, false);
				}
				JSONObject ranking = getItem(position);
				((TextView) row.findViewById(R.id.hsp_ranking_list_row_text_title)).setText(ranking.optString("nickname"));
				((TextView) row.findViewById(R.id.hsp_ranking_list_row_text_score)).setText(String.valueOf(ranking.optLong("score")));
				return row;
			}
		};
		list.setAdapter(rows);
		HSPRequest.post("ranking/list", new HSPRequest.Callback() {
			public void onResponse(JSONObject answer) {
				HSPResult result = new HSPResult(answer);
				if (!result.isSuccess()) {
					Log.d(TAG, "ranking list failed: " + result);
					return;
				}
				JSONArray rankings = answer.optJSONArray("rankings");
				for (int i = 0; i < rankings.length(); i++) {
					// Each add() notifies the adapter, so the list redraws as rows come in.
					rows.add(rankings.optJSONObject(i));
				}
			}
		});
		return layout;
	}
}
