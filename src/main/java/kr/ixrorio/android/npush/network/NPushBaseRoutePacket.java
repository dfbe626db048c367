/*
 * Dispatches incoming packets by command id to handlers that keep subscription state in
 * NPushConnectedData and broadcast the outcome to apps. On one command id, every subscription is
 * marked unsuccessful, all services are resubscribed and a connected state is broadcast. Subscribe
 * and unsubscribe results either mark the matching entries successful and broadcast per service,
 * or, on a non-zero result, schedule a retry of the whole operation after a random delay. Push
 * events are rebroadcast per service and acknowledged to the server. The retry handler is shared,
 * and each new retry replaces a pending one of the same kind.
 */
package kr.ixrorio.android.npush.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.List;

import kr.ixrorio.android.npush.library.Logger;
import kr.ixrorio.android.npush.library.NPushIntent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NPushBaseRoutePacket implements NPushNetworkController.Routing {
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, and
	 * the retries run on that thread.
	 */
	Handler retryHandler = new Handler();
	
	@Override
	public void onRoutePacket(int commandId, int transId, JSONObject jsonObj) {
		switch(commandId){
			// Marks everything unsuccessful before resubscribing, so only services confirmed by a
			// later result count as subscribed.
			case 36353:
				initSubscribe();
				subscribeAll();
				
				onNNIConnected();
				
				break;
			case 36355:
				onSubscribeResult(transId, jsonObj);
				break;
			case 36356:
				onUnsubscribeResult(transId, jsonObj);
				break;
			case 3589:
				onNotiPushEvent(transId, jsonObj);
				break;
			default:
				break;
		}
		// Push events are logged inside onNotiPushEvent, so they are left out here.
		if(commandId != 3589){
			Logger.i("[Recv] " + "NPushBaseRoutePacket.onRoutePacket" + " commandId: " + commandId + ", json: " + jsonObj.toString());
		}
	}
	
	private void initSubscribe(){
		for(NPushConnectedData.SubscribeInfo sub : NPushConnectedData.getInstance().getSubscribeMap().values()){
			sub.setSuccess(false);
		}
	}
	
	private void subscribeAll() {
		try {
			NPushRequestApi.subscribeAllService();
		} catch (JSONException e) {
			Logger.e(e);
		}
	}
	
	private void unsubscribeAll() {
		try {
			NPushRequestApi.unsubscribeAllService();
		} catch (JSONException e) {
			Logger.e(e);
		}
	}
	
	private void onNNIConnected(){
		Context context = NPushNetworkController.getInstance().getServiceContext();
		if(context != null) {
			Intent intent = new Intent().setAction(NPushIntent.RESPONSE_GETSTATE_INTENT);
			intent.putExtra("state", "NNI Connected");
			context.sendBroadcast(intent);
		}
	}
	
	private void onSubscribeResult(int transId, JSONObject jsonObj) {
		Context context = NPushNetworkController.getInstance().getServiceContext();
		Logger.i("NPushBaseRoutePacket.onSubscribeResult(): " + NPushNetworkController.getInstance().getCurrentBatteryLevel() + "onSubscribeResult " + jsonObj.toString());
		try {
			JSONArray parameterJsonArray = jsonObj.getJSONArray("parameter");
			int index = 0;
			// The first element of "parameter" is the result code; 0 means success, and anything
			// else schedules a retry.
			int result = parameterJsonArray.getInt(index++);
			// Entries are matched by the transaction id of the request this packet answers.
			final List<NPushConnectedData.SubscribeInfo> subscribeInfos = 
					NPushConnectedData.getInstance().getSubscribeInfoListByTransId(transId);
			
			if (result == 0) {
				for (NPushConnectedData.SubscribeInfo sub : subscribeInfos) {
					sub.setSuccess(true);
					if(context != null) {
						Intent intent = new Intent().setAction(NPushIntent.RESPONSE_GETSTATE_INTENT)
							.addCategory(sub.getServiceId());
						intent.putExtra("state", "NNI Subscribe Success");
						context.sendBroadcast(intent);
					}
				}
			} else {
				int time = NPushNetworkController.getInstance().getRandomAccessTimeInSec();
				// Removing first keeps only one retry pending after repeated failures; a random
				// time of 7 posts it after 7000 ms.
				retryHandler.removeCallbacks(retrySubscribe);
				retryHandler.postDelayed(retrySubscribe, time * 1000);
				
				Logger.d("retry subscribe scheduled after " + time + " sec");
			}
		} catch (Exception e) {
			Logger.e(e);
		}
	}
	
	private void onUnsubscribeResult(int transId, JSONObject jsonObj) {
		Context context = NPushNetworkController.getInstance().getServiceContext();
		Logger.i("NPushBaseRoutePacket.onUnsubscribeResult(): " + NPushNetworkController.getInstance().getCurrentBatteryLevel() + "onUnSubscribeResult " + jsonObj.toString());
		try {
			JSONArray parameterJsonArray = jsonObj.getJSONArray("parameter");
			int index = 0;
			int result = parameterJsonArray.getInt(index++);
			final List<NPushConnectedData.SubscribeInfo> subscribeInfos = 
					NPushConnectedData.getInstance().getSubscribeInfoListByTransId(transId);
			
			if (result == 0) {
				for (NPushConnectedData.SubscribeInfo sub : subscribeInfos) {
					sub.setSuccess(true);
					// The map key is the service id and category id joined by an underscore, for
					// example service "svc" with category 3 gives "svc_3".
					NPushConnectedData.getInstance().removeSubscribeInfo(sub.getServiceId() + "_" + sub.getCategoryId());
					if(context != null) {
						Intent intent = new Intent().setAction(NPushIntent.RESPONSE_GETSTATE_INTENT)
							.addCategory(sub.getServiceId());
						intent.putExtra("state", "NNI Unsubscribe Success");
						context.sendBroadcast(intent);
					}
				}
				
				// With no subscriptions left, the service stops itself; the cast requires the
				// controller's context to be a Service.
				if(NPushConnectedData.getInstance().getSubscribeMap().size() == 0 && context != null) {
					Service service = (Service)context;
					service.stopSelf();
				}
			} else {
				int time = NPushNetworkController.getInstance().getRandomAccessTimeInSec();
				retryHandler.removeCallbacks(retryUnsubscribe);
				retryHandler.postDelayed(retryUnsubscribe, time * 1000);
				
				Logger.d("retry unsubscribe scheduled after " + time + " sec");
			}
		} catch (Exception e) {
			Logger.e(e);
		}
	}
	
	/**
	 * A retry resends every subscription, not only the entries from the failed transaction.
	 */
	Runnable retrySubscribe = new Runnable() {

		@Override
		public void run() {
			subscribeAll();
		}
		
	};
	
	Runnable retryUnsubscribe = new Runnable() {

		@Override
		public void run() {
			unsubscribeAll();
		}
		
	};
	
	private void onNotiPushEvent(int transId, JSONObject jsonObj) {
		Context context = NPushNetworkController.getInstance().getServiceContext();
		// Without a service context, no event is broadcast or acknowledged.
		if(context != null) {
			try {
				JSONArray parameterJsonArray = jsonObj.getJSONArray("parameter");
				int eventCount = parameterJsonArray.length();
				for (int i = 0; i < eventCount; i++) {
					// Each event is an array in fixed order: result code, event id, service id,
					// category id, sender, message.
					JSONArray array = parameterJsonArray.getJSONArray(i);
					int index = 0;
					int resultCode = array.getInt(index++);
					String eventId = array.getString(index++);
					String serviceId = array.getString(index++);
					int categoryId = array.getInt(index++);
					String fromUserId = array.getString(index++);
					String message = array.getString(index++);

					Intent intent = new Intent().setAction(NPushIntent.NOTIFICATION_RECEIVE_INTENT)
							.addCategory(serviceId);
					intent.putExtra("eventId", eventId);
					intent.putExtra("serviceId", serviceId);
					intent.putExtra("categoryId", categoryId);
					intent.putExtra("from", fromUserId);
					intent.putExtra("message", message);
					context.sendBroadcast(intent);

					Logger.i("[Recv] " + NPushNetworkController.getInstance().getCurrentBatteryLevel() + "NPushBaseRoutePacket.onNotiPushEvent() "
							+ " eventId: " + eventId + ", serviceId: " + serviceId + ", categoryId: " + categoryId + ", sender: " + fromUserId);
					
					//get service targetId
					String targetId = NPushConnectedData.getInstance().getServiceTargetId(serviceId);
					
					// Each event is acknowledged after its broadcast; an exception skips the
					// acknowledgment and every remaining event in this packet.
					NPushRequestApi.responseNotiPushEvent(eventId, serviceId, categoryId, targetId);
				}
			} catch (Exception e) {
				Logger.e(e);
			}
		}
	}
}
