/*
 * Builds the client's outgoing packets and hands them to NPushNetworkController. The connect
 * request opens the connection, subscribe and unsubscribe each carry every stored subscription in
 * one packet, and the event answer acknowledges one pushed event. Every packet takes the next
 * value of one shared transId counter, starting at 1, so answers can be matched to their requests.
 */
package kr.ixrorio.android.npush.network;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

import kr.ixrorio.android.npush.library.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The packets the client sends: {"commandId": n, "transId": n, "parameter": [...]}. A request's
 * answer has its commandId + 0x8000 and its transId.
 */
public class NPushRequestApi {
	public static final int REQ_CONNECT = 3585;
	public static final int REQ_SUBSCRIBE = 3587;
	public static final int REQ_UNSUBSCRIBE = 3588;
	/** the client's answer to the server's event 3589 */
	public static final int RES_NOTI_PUSH_EVENT = 36357;

	/**
	 * Shared by all packets; incrementAndGet keeps ids unique across threads until the counter
	 * overflows.
	 */
	private static final AtomicInteger transIdCounter = new AtomicInteger();

	private NPushRequestApi() {}

	/**
	 * Opens the connection; its first packet is the connect request: [package name].
	 */
	public static void connectNPushServer() throws JSONException {
		NPushNetworkController controller = NPushNetworkController.getInstance();
		Context context = controller.getServiceContext();
		// After release() the controller has no context, so a late alarm or timer connects
		// nothing.
		if (context == null) {
			Logger.d("NPushRequestApi.connectNPushServer(): the service has ended");
			return;
		}
		JSONArray parameter = new JSONArray().put(context.getPackageName());
		controller.connectNPushServer(createPacket(REQ_CONNECT, parameter));
	}

	/**
	 * One subscribe request for every subscription: [[serviceId, categoryId, targetId], ...].
	 */
	public static void subscribeAllService() throws JSONException {
		requestAll(REQ_SUBSCRIBE);
	}

	/**
	 * One unsubscribe request for every subscription, as subscribeAllService.
	 */
	public static void unsubscribeAllService() throws JSONException {
		requestAll(REQ_UNSUBSCRIBE);
	}

	/**
	 * Tells the server that the event arrived: [[eventId, serviceId, categoryId, targetId]].
	 */
	public static void responseNotiPushEvent(String eventId, String serviceId, int categoryId, String targetId) throws JSONException {
		JSONArray event = new JSONArray().put(eventId).put(serviceId).put(categoryId).put(targetId);
		NPushNetworkController.getInstance().requestApi(createPacket(RES_NOTI_PUSH_EVENT, new JSONArray().put(event)));
	}

	private static void requestAll(int commandId) throws JSONException {
		// The transId is drawn first and stamped on every subscription sent, so the answer's
		// transId finds them through getSubscribeInfoListByTransId. For example, with two
		// subscriptions and the counter at 4, both get 5 and the packet carries 5.
		int transId = transIdCounter.incrementAndGet();
		JSONArray parameter = new JSONArray();
		for (NPushConnectedData.SubscribeInfo sub : NPushConnectedData.getInstance().getSubscribeMap().values()) {
			sub.setTransId(transId);
			parameter.put(new JSONArray().put(sub.getServiceId()).put(sub.getCategoryId()).put(sub.getTargetId()));
		}
		// With no subscriptions nothing is sent, though the counter has still moved on by one.
		if (parameter.length() == 0) {
			Logger.d("NPushRequestApi: no subscription for " + commandId);
			return;
		}
		NPushNetworkController.getInstance().requestApi(createPacket(commandId, transId, parameter));
	}

	private static JSONObject createPacket(int commandId, JSONArray parameter) throws JSONException {
		// Connect and event-answer packets draw their own transId here.
		return createPacket(commandId, transIdCounter.incrementAndGet(), parameter);
	}

	/**
	 * For example: {"commandId":3587,"transId":5,"parameter":[["game",0,"t1"]]}.
	 */
	private static JSONObject createPacket(int commandId, int transId, JSONArray parameter) throws JSONException {
		return new JSONObject().put("commandId", commandId).put("transId", transId).put("parameter", parameter);
	}
}
