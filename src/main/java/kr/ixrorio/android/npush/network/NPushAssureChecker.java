/*
 * Tracks packets that await an answer, keyed by transaction id, and checks each one ten seconds
 * after it is added. A packet still pending at that point is handled by the network controller's
 * current status: status 2 resends it, status 3 leaves it alone, and any other status triggers a
 * reconnect. removeAssureCheckPacket drops an entry once it is answered. unsendRemainPacketSend
 * replays everything still pending, empties the map and clears the reconnect flag. That flag,
 * shared between the timeout and the replay, allows only one reconnect until the replay runs.
 */
package kr.ixrorio.android.npush.network;

import java.util.Collection;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import kr.ixrorio.android.npush.library.Logger;

import org.json.JSONObject;

public class NPushAssureChecker {

	private static NPushAssureChecker instance;
	/**
	 * Pending packets by transaction id; adding the same id again replaces the stored JSON, but
	 * both timers still fire.
	 */
	private Map<Integer, JSONObject> assureHistory = new ConcurrentHashMap<Integer, JSONObject>();
	/**
	 * While true, every timeout returns at once; only unsendRemainPacketSend sets it back to
	 * false.
	 */
	private boolean resetConnectFlag;
	/** one timer thread for every packet's time-out */
	private final Timer timer = new Timer();
	
	public static NPushAssureChecker getInstance() {
		if (instance == null) {
			instance = new NPushAssureChecker();
		}
		return instance;
	}

	private NPushAssureChecker() {
	}
	
	public void addAssureCheckPacket(final int transId, final JSONObject json) {
		assureHistory.put(transId, json);
		Logger.d("NPushAssureChecker.addAssureCheckPacket(): " + String.format("[assure] add = %d (%s)", transId, json.toString()));
	
		TimerTask resetConnectTimeOutTask = new TimerTask() {
			public void run() {
				resetConnectTimeOut(transId, json);
			}
		};
		// 10 * 1000 ms is ten seconds; the task re-checks the map, so a packet removed before then
		// causes no action.
		timer.schedule(resetConnectTimeOutTask, 10 * 1000);
	}
	
	public void removeAssureCheckPacket(int transId) {
		if (assureHistory.containsKey(transId)) {
			Logger.d(String.format("[assure] remove = %d", transId));
			assureHistory.remove(transId);
		}
	}
	
	private synchronized void resetConnectTimeOut(int transId, JSONObject json) {
		// Skips packets already answered and all timeouts while a reconnect is outstanding.
		if (resetConnectFlag || !assureHistory.containsKey(transId)) 
			return;
		
		NPushNetworkController networkManager = NPushNetworkController.getInstance();
    	int status = networkManager.getCurrentNetworkStatus();

		switch (status) {
		case 2:
			networkManager.requestApi(json);
			Logger.d("NPushAssureChecker.resetConnectTimeOut(): [assure] resend id = " + transId);
			break;
			
		case 3: 
			// do nothing
			break;
			
		default: 
			// Set before reconnecting so that other timeouts firing before the replay don't start
			// further reconnects.
			resetConnectFlag = true;
			networkManager.resetConnectNPushServer();
			Logger.d("NPushAssureChecker.resetConnectTimeOut(): [assure] reconnect id = " + transId);
			break;
		}
		
	}

	public void unsendRemainPacketSend() {
		NPushNetworkController networkManager = NPushNetworkController.getInstance();
		
		Logger.d("NPushAssureChecker.unsendRemainPacketSend(): " + String.format("[assure] retryAssurePacket remainPackets count = %d", assureHistory.size()));
		Collection<JSONObject> jsonObjs = assureHistory.values();
		for (JSONObject json : jsonObjs) {
			networkManager.requestApi(json);
		} 
		// The map is emptied after the resend loop, and no new timeouts are scheduled here for the
		// replayed packets.
		assureHistory.clear();
		resetConnectFlag = false;
	}
	
}
