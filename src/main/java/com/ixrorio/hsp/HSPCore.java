/*
 * Holds the single SDK instance with the game number and the signed-in member, and drives the
 * session with the HSP server. createInstance must run first, because HSPRequest reads the game
 * number and ticket through getInstance for every call. login, suspend and resetAccount post on
 * worker threads and deliver their callbacks on the main thread. login and resetAccount store the
 * member number and ticket that the answer carries, and login and suspend move the shared state in
 * HSPInternalState.
 */
package com.ixrorio.hsp;

import android.app.Activity;

import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.core.HSPInitializer;
import com.ixrorio.hsp.core.HSPInternalState;
import com.ixrorio.hsp.core.HSPRequest;
import com.ixrorio.hsp.litmus.LitmusService;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry: initialization, the session with the HSP server and the account reset.
 */
public final class HSPCore {
	private static final String TAG = "HSPCore";

	public interface HSPLoginCB {
		void onLogin(HSPResult result, boolean isPlayable);
	}

	public interface HSPSuspendCB {
		void onSuspend(HSPResult result);
	}

	public interface HSPBeforeResetAccountListener {
		void onBeforeResetAccount();
	}

	public interface HSPAfterResetAccountListener {
		void onAfterResetAccount();
	}

	public interface HSPResetAccountCB {
		void onResetAccount(HSPResult result);
	}

	private static HSPCore sInstance;

	private final int mGameNo;
	/**
	 * Volatile because worker threads write them while the game's threads read them; they stay 0
	 * and null until a login or reset succeeds.
	 */
	private volatile long mMemberNo;
	private volatile String mTicket;
	/**
	 * Listeners are kept for the life of the instance, with no removal, and each one runs once per
	 * resetAccount.
	 */
	private final List<HSPBeforeResetAccountListener> mBeforeResetAccountListeners = new ArrayList<HSPBeforeResetAccountListener>();
	private final List<HSPAfterResetAccountListener> mAfterResetAccountListeners = new ArrayList<HSPAfterResetAccountListener>();

	private HSPCore(int gameNo) {
		mGameNo = gameNo;
	}

	/**
	 * Makes the one instance and initializes the SDK.
	 *
	 * @return false when the initialization fails
	 */
	public static boolean createInstance(Activity activity, int gameNo, String gameId, String gameVersion) {
		Log.d(TAG, "createInstance: " + gameNo + ", " + gameId + ", " + gameVersion);
		// The instance is stored before initializing, so getInstance returns it even when
		// createInstance then reports false.
		sInstance = new HSPCore(gameNo);
		try {
			HSPInitializer.initialize(activity);
			return true;
		} catch (RuntimeException e) {
			Log.e(TAG, "initialize failed: " + e.getMessage(), e);
			return false;
		}
	}

	public static HSPCore getInstance() {
		return sInstance;
	}

	/**
	 * On a worker thread: the launching info, then sign-in with this device (a silent login needs a
	 * member that this device signed in before), then the rooting and hacking detection. The
	 * callback runs on the main thread.
	 */
	public void login(final Activity activity, final boolean isManualLogin, final HSPLoginCB cb) {
		new Thread("HSP login") {
			public void run() {
				HSPResult result;
				boolean isPlayable = false;
				try {
					// Blocking is fine on this worker thread; an unreachable server comes back as
					// an answer with code HSP_ERR_NETWORK rather than as an exception.
					JSONObject lnc = HSPRequest.post("lnc");
					result = new HSPResult(lnc);
					if (result.isSuccess()) {
						// getJSONObject throws when lncInfo is missing, and the catch below turns
						// that into HSP_ERR_NETWORK.
						LncInfoManager.setLncInfo(lnc.getJSONObject("lncInfo"));
						HSPInitializer.lncInitialize();
						JSONObject member = HSPRequest.post("login",
								"deviceId", PreferenceUtil.getDeviceId(), "manual", isManualLogin);
						result = new HSPResult(member);
						if (result.isSuccess()) {
							setMember(member);
							// isPlayable is true only when the login succeeded and
							// LitmusService.detect reports false.
							isPlayable = !LitmusService.detect(activity);
						}
					}
				} catch (JSONException e) {
					result = new HSPResult(HSPResult.HSP_ERR_NETWORK, e.toString());
				}
				Log.d(TAG, "login: " + result + ", isPlayable=" + isPlayable);
				// Final copies so the main-thread runnable can read the results.
				final HSPResult loginResult = result;
				final boolean playable = isPlayable;
				HSPRequest.runOnMainThread(new Runnable() {
					public void run() {
						// on the main thread, so that the activity's lifecycle sees one state throughout
						if (loginResult.isSuccess()) {
							// A failed login leaves the state as it was.
							HSPInternalState.setState(HSPState.HSP_STATE_ONLINE);
						}
						cb.onLogin(loginResult, playable);
					}
				});
			}
		}.start();
	}

	/**
	 * Ends the online session on the HSP server; the next login resumes it. The ticket stays, for
	 * the SDK's screens that are open over the paused game.
	 */
	public void suspend(final HSPSuspendCB cb) {
		// Captures the ticket at call time so the answer can tell whether another login replaced
		// it: ticket A is captured, a login meanwhile sets B, the suspend answer succeeds, but A
		// differs from B, so the state stays ONLINE.
		final String ticket = mTicket;
		HSPRequest.post("suspend", new HSPRequest.Callback() {
			public void onResponse(JSONObject answer) {
				HSPResult result = new HSPResult(answer);
				// a login that ended meanwhile has a new ticket, and its session stays online
				if (result.isSuccess() && ticket.equals(mTicket)) {
					HSPInternalState.setState(HSPState.HSP_STATE_OFFLINE);
				}
				cb.onSuspend(result);
			}
		});
	}

	/**
	 * Gives this device a new member: the before-listeners, the HSP server's reset, then the
	 * after-listeners.
	 */
	public void resetAccount(final HSPResetAccountCB cb) {
		// Before-listeners run synchronously on the caller's thread, before the request starts.
		for (HSPBeforeResetAccountListener listener : mBeforeResetAccountListeners) {
			listener.onBeforeResetAccount();
		}
		HSPRequest.post("reset", new HSPRequest.Callback() {
			public void onResponse(JSONObject answer) {
				HSPResult result = new HSPResult(answer);
				// After-listeners run only on success, on the main thread; the callback runs
				// either way.
				if (result.isSuccess()) {
					setMember(answer);
					for (HSPAfterResetAccountListener listener : mAfterResetAccountListeners) {
						listener.onAfterResetAccount();
					}
				}
				cb.onResetAccount(result);
			}
		});
	}

	/**
	 * optLong gives 0 and optString an empty string when the answer lacks the key, so a success
	 * answer without a ticket leaves an empty ticket, not null.
	 */
	private void setMember(JSONObject member) {
		mMemberNo = member.optLong("memberNo");
		mTicket = member.optString("ticket");
	}

	public void addBeforeResetAccountListener(HSPBeforeResetAccountListener listener) {
		mBeforeResetAccountListeners.add(listener);
	}

	public void addAfterResetAccountListener(HSPAfterResetAccountListener listener) {
		mAfterResetAccountListeners.add(listener);
	}

	public long getMemberNo() {
		return mMemberNo;
	}

	/** @return the signed-in ticket, null while not signed in */
	public String getTicket() {
		return mTicket;
	}

	public int getGameNo() {
		return mGameNo;
	}

	public HSPState getState() {
		return HSPInternalState.getState();
	}

	public HSPServiceProperties getServiceProperties() {
		// Reads the servers object from whatever launching info the last successful login stored.
		return new HSPServiceProperties(LncInfoManager.getLncInfo().optJSONObject("servers"));
	}

	public HSPConfiguration getConfiguration() {
		return HSPConfiguration.getInstance(ResourceUtil.getContext());
	}
}
