/*
 * Hosts the NPush client. onCreate wires the controller to this service and a routing, listens for
 * connectivity changes and starts connecting. Each start request then either stores a subscription
 * and subscribes, unsubscribes everything, or reconnects on the retry alarm. With START_STICKY the
 * system may restart the service with a null intent, which matches no action and is only logged.
 * onDestroy unregisters the receiver and releases the controller.
 */
package kr.ixrorio.android.npush.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import kr.ixrorio.android.npush.library.Logger;
import kr.ixrorio.android.npush.library.NPushIntent;
import kr.ixrorio.android.npush.network.NPushBaseRoutePacket;
import kr.ixrorio.android.npush.network.NPushConnectedData;
import kr.ixrorio.android.npush.network.NPushNetworkController;
import kr.ixrorio.android.npush.network.NPushRequestApi;
import kr.ixrorio.android.npush.network.NetworkConnectivityReceiver;

import org.json.JSONException;

/**
 * The NPush service: the service context of the client. It keeps the connection to the NPush
 * server and takes the requests NPushIntent names (subscribe, unsubscribe, the retry alarm).
 */
public class NPushMessageService extends Service {
	/** the category every subscription of this client uses */
	private static final int CATEGORY_ID = 0;
	private static final int STATUS_CONNECTING = 5;
	private static final int STATUS_CONNECTED = 2;

	private NetworkConnectivityReceiver connectivityReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		NPushNetworkController controller = NPushNetworkController.getInstance();
		// initialize() must come before every other controller call, including the connect below.
		controller.initialize(this, new NPushBaseRoutePacket());

		connectivityReceiver = new NetworkConnectivityReceiver();
		// Network changes reach NetworkConnectivityReceiver for as long as the service lives.
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		controller.resetConnectNPushServer();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		Logger.d("NPushMessageService.onStartCommand(): " + action);
		NPushNetworkController controller = NPushNetworkController.getInstance();
		try {
			if (NPushIntent.REQUEST_SUBSCRIBE_INTENT.equals(action)) {
				// A second request for the same service replaces the first, because both use
				// category 0 and so share a key.
				NPushConnectedData.getInstance().addSubscribeInfo(intent.getStringExtra(NPushIntent.EXTRA_SERVICE_ID),
						CATEGORY_ID, intent.getStringExtra(NPushIntent.EXTRA_TARGET_ID));
				// when not connected yet, the connected answer subscribes everything
				int status = controller.getCurrentNetworkStatus();
				// For example, status 2 sends all subscriptions at once, status 5 leaves them for
				// the connection already under way, and any other value starts a new connection.
				if (status == STATUS_CONNECTED) {
					NPushRequestApi.subscribeAllService();
				} else if (status != STATUS_CONNECTING) {
					controller.resetConnectNPushServer();
				}
			} else if (NPushIntent.REQUEST_UNSUBSCRIBE_INTENT.equals(action)) {
				// The stored subscriptions are sent as they are; none is removed here.
				NPushRequestApi.unsubscribeAllService();
			} else if (NPushIntent.REQUEST_RETRY_CONNECT_INTENT.equals(action)) {
				controller.resetConnectNPushServer();
			}
		} catch (JSONException e) {
			// A packet that cannot be built is logged, and the request is dropped.
			Logger.e(e);
		}
		return START_STICKY;
	}

	/**
	 * The client's broadcasts go to this app only (receivers declared in the manifest get no
	 * implicit broadcast).
	 */
	@Override
	public void sendBroadcast(Intent intent) {
		super.sendBroadcast(intent.setPackage(getPackageName()));
	}

	@Override
	public void onDestroy() {
		// The receiver is unregistered first, so no network change arrives after release().
		unregisterReceiver(connectivityReceiver);
		NPushNetworkController.getInstance().release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}
}
