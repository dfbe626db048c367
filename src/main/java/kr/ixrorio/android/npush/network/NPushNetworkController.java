/*
 * Runs the one NPush connection. The service's initialize() wires the socket channel's packet and
 * status callbacks to this singleton, and connectNPushServer starts the event loop thread. Each
 * received packet passes through onReceivedPacket to the Routing; answers clear their entry in
 * NPushAssureChecker, and the connected answer also stops the reconnect timer and resets the retry
 * counts. Status changes go to NPushVirtualConnectionLayer, which schedules retries through the
 * alarm and the main-thread timer kept here. release() cancels both and clears the service
 * context, after which alarms and connects are skipped.
 */
package kr.ixrorio.android.npush.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Random;

import kr.ixrorio.android.npush.library.Logger;
import kr.ixrorio.android.npush.library.NPushIntent;
import kr.ixrorio.android.npush.service.NPushMessageService;

import org.json.JSONObject;

/**
 * The client's one connection to the NPush server: owns the NPushSocketChannel and the thread of
 * its event loop, routes each received packet to the Routing, and gives each status change to
 * NPushVirtualConnectionLayer, which asks for retries through this class.
 */
public class NPushNetworkController implements NPushSocketChannel.ReceivedPacket, NPushSocketChannel.NetworkStatusChanged {
	/** how long a connection waits for the connected answer (36353) before it is made again */
	private static final long WAITING_CONNECTED_MS = 10 * 1000;
	/**
	 * Retry waits fall between 10 and 60 seconds inclusive.
	 */
	private static final int MIN_ACCESS_TIME_SEC = 10;
	private static final int MAX_ACCESS_TIME_SEC = 60;
	private static final int CMD_CONNECTED = 36353;
	/** answers have this bit; requests without it need one */
	private static final int ANSWER_BIT = 0x8000;

	private static NPushNetworkController instance;

	private final Random random = new Random();
	/**
	 * Volatile because release() clears it on the main thread while other paths read it. Null
	 * means the service has ended.
	 */
	private volatile Context serviceContext;
	private NPushSocketChannel socketChannel;
	private Routing routing;
	private Handler mainHandler;
	/**
	 * Remembered so that a reconnect started on the loop thread itself does not start a second
	 * loop.
	 */
	private volatile Thread eventLoopThread;

	public interface Routing {
		public void onRoutePacket(int commandId, int transId, JSONObject jsonObj);
	}

	public static synchronized NPushNetworkController getInstance() {
		if (instance == null) {
			instance = new NPushNetworkController();
		}
		return instance;
	}

	private NPushNetworkController() {}

	/**
	 * Called by the service on its main thread: it becomes the service context.
	 */
	public void initialize(Context context, Routing routing) {
		// initialize() must run before any other method, because the handler and channel set here
		// are used without null checks.
		this.serviceContext = context;
		this.routing = routing;
		this.mainHandler = new Handler(Looper.getMainLooper());
		socketChannel = NPushSocketChannel.getInstance(context);
		socketChannel.setReceivedPacket(this);
		socketChannel.setNetworkStatusChanged(this);
	}

	/**
	 * Called when the service ends: closes the connection and drops what is scheduled.
	 */
	public void release() {
		// Retries are cancelled before serviceContext is cleared, because cancelling the alarm
		// needs the context.
		cancelRetries();
		disconnectNPushServer();
		serviceContext = null;
	}

	public Context getServiceContext() {
		return serviceContext;
	}

	/**
	 * Opens the connection with the connect request as its first packet, and starts the event
	 * loop's thread unless the loop itself reconnects (it then goes on with the new channel).
	 */
	void connectNPushServer(JSONObject connPayload) {
		try {
			// The thread starts only when the channel's call returns 0 and the caller is not the
			// loop thread. This way a reconnect from inside the loop never creates a second loop.
			if (socketChannel.connectNPushServer(1, connPayload) == 0 && Thread.currentThread() != eventLoopThread) {
				eventLoopThread = new Thread(socketChannel, "NPushEventLoop");
				eventLoopThread.start();
			}
		} catch (IOException e) {
			Logger.e(e);
		}
	}

	/**
	 * Sends a packet; a request (one that needs an answer) is watched by NPushAssureChecker.
	 */
	public void requestApi(JSONObject json) {
		int commandId = json.optInt("commandId");
		// For example, subscribe request 3587 lacks the bit and is tracked under its transId. Its
		// answer, 3587 + 0x8000 = 36355, has the bit and is not tracked; the event answer 36357 is
		// likewise sent untracked.
		if ((commandId & ANSWER_BIT) == 0) {
			// The request is tracked before it is sent, so an answer that arrives quickly still
			// finds the entry to remove.
			NPushAssureChecker.getInstance().addAssureCheckPacket(json.optInt("transId"), json);
		}
		try {
			socketChannel.sendRequestPacket(json);
		} catch (IOException e) {
			Logger.e(e);
		}
	}

	public void resetConnectNPushServer() {
		try {
			NPushSocketChannel.resetConnectNPushServer();
		} catch (IOException e) {
			Logger.e(e);
		}
	}

	public void disconnectNPushServer() {
		try {
			socketChannel.disconnectNPushServer();
		} catch (IOException e) {
			Logger.e(e);
		}
	}

	public int getCurrentNetworkStatus() {
		return socketChannel.getCurrentNetworkStatus();
	}

	/**
	 * @return a log prefix with the battery level, "" when it isn't known
	 */
	public String getCurrentBatteryLevel() {
		Context context = serviceContext;
		// registerReceiver with a null receiver only returns the last sticky battery broadcast.
		// For example, level 45 of scale 100 gives "[battery 45/100] ".
		Intent battery = context == null ? null : context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) {
			return "";
		}
		return "[battery " + battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) + "/"
				+ battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1) + "] ";
	}

	/**
	 * @return a random wait before a retry, so that clients don't all come back at once
	 */
	public int getRandomAccessTimeInSec() {
		// nextInt(51) gives 0 to 50, so the wait is 10 to 60 seconds.
		return MIN_ACCESS_TIME_SEC + random.nextInt(MAX_ACCESS_TIME_SEC - MIN_ACCESS_TIME_SEC + 1);
	}

	/**
	 * The connect retries are over: nothing more is tried until the network changes.
	 */
	public void onRetryConnectOver() {
		Logger.i("NPushNetworkController.onRetryConnectOver()");
		cancelRetries();
	}

	private void cancelRetries() {
		// Drops both the pending no-answer reconnect and the alarm. The alarm is cancelled only
		// while a context exists, because building its PendingIntent needs one.
		mainHandler.removeCallbacks(waitingConnected);
		if (serviceContext != null) {
			getRetryAlarmManager().cancel(getRetryConnectIntent());
		}
	}

	/**
	 * Asks the service, through an alarm, to connect again after getRandomAccessTimeInSec().
	 */
	public void setRetryConnectAlarmManager() {
		if (serviceContext == null) {
			return; // the service has ended
		}
		int time = getRandomAccessTimeInSec();
		// ELAPSED_REALTIME_WAKEUP wakes the device when the time comes and is unaffected by
		// wall-clock changes. For example, a wait of 25 sets the alarm at now + 25000 ms.
		getRetryAlarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time * 1000L,
				getRetryConnectIntent());
		Logger.d("NPushNetworkController: retry connect alarm after " + time + " sec");
	}

	/**
	 * Connects again unless the connected answer comes within WAITING_CONNECTED_MS.
	 */
	public void scheduleWaitingResponseConnected() {
		// Removing the timer first keeps only one pending, restarted from now on each call.
		mainHandler.removeCallbacks(waitingConnected);
		mainHandler.postDelayed(waitingConnected, WAITING_CONNECTED_MS);
	}

	private final Runnable waitingConnected = new Runnable() {
		@Override
		public void run() {
			Logger.i("NPushNetworkController: no connected answer, connect again");
			resetConnectNPushServer();
		}
	};

	private AlarmManager getRetryAlarmManager() {
		return (AlarmManager) serviceContext.getSystemService(Context.ALARM_SERVICE);
	}

	private PendingIntent getRetryConnectIntent() {
		Intent intent = new Intent(serviceContext, NPushMessageService.class).setAction(NPushIntent.REQUEST_RETRY_CONNECT_INTENT);
		// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time. So set()
		// replaces an earlier alarm, and cancel() finds it.
		return PendingIntent.getService(serviceContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public void onReceivedPacket(JSONObject nPushResultObject) {
		int commandId = nPushResultObject.optInt("commandId");
		int transId = nPushResultObject.optInt("transId");
		// An answer ends its request's tracking through the transId they share.
		if ((commandId & ANSWER_BIT) != 0) {
			NPushAssureChecker.getInstance().removeAssureCheckPacket(transId);
		}
		if (commandId == CMD_CONNECTED) {
			mainHandler.removeCallbacks(waitingConnected);
			NPushVirtualConnectionLayer.getInstance().resetRetryCount();
			NPushVirtualConnectionLayer.getInstance().resetWaitingConnectCount();
			NPushAssureChecker.getInstance().unsendRemainPacketSend();
		}
		routing.onRoutePacket(commandId, transId, nPushResultObject);
	}

	@Override
	public void onNetworkStatusChanged(int status) {
		NPushVirtualConnectionLayer.getInstance().process(status);
	}
}
