/*
 * Holds the client's subscriptions in one shared map, keyed so that subscribing the same service
 * and category again replaces the earlier entry. NPushRequestApi stamps each entry with the
 * transId of the request that last carried it. An answer can then be matched back to its
 * subscriptions through getSubscribeInfoListByTransId.
 */
package kr.ixrorio.android.npush.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The subscriptions of this client, keyed serviceId + "_" + categoryId.
 */
public class NPushConnectedData {
	private static NPushConnectedData instance;

	/**
	 * ConcurrentHashMap lets entries be added while another thread iterates the values, without a
	 * ConcurrentModificationException.
	 */
	private final Map<String, SubscribeInfo> subscribeMap = new ConcurrentHashMap<String, SubscribeInfo>();

	public static synchronized NPushConnectedData getInstance() {
		if (instance == null) {
			instance = new NPushConnectedData();
		}
		return instance;
	}

	private NPushConnectedData() {}

	public Map<String, SubscribeInfo> getSubscribeMap() {
		return subscribeMap;
	}

	public void addSubscribeInfo(String serviceId, int categoryId, String targetId) {
		// For example, service "game" with category 0 is stored under the key "game_0".
		subscribeMap.put(serviceId + "_" + categoryId, new SubscribeInfo(serviceId, categoryId, targetId));
	}

	public void removeSubscribeInfo(String key) {
		subscribeMap.remove(key);
	}

	/**
	 * @return the subscriptions last sent in the request with this transId
	 */
	public List<SubscribeInfo> getSubscribeInfoListByTransId(int transId) {
		List<SubscribeInfo> list = new ArrayList<SubscribeInfo>();
		for (SubscribeInfo sub : subscribeMap.values()) {
			if (sub.transId == transId) {
				list.add(sub);
			}
		}
		return list;
	}

	/**
	 * @return the target id this client subscribed serviceId with, null when none
	 */
	public String getServiceTargetId(String serviceId) {
		// When a service has several categories, the first match in the map's iteration order
		// wins.
		for (SubscribeInfo sub : subscribeMap.values()) {
			if (sub.serviceId.equals(serviceId)) {
				return sub.targetId;
			}
		}
		return null;
	}

	public static class SubscribeInfo {
		private final String serviceId;
		private final int categoryId;
		private final String targetId;
		/**
		 * Volatile because the value is written when a request is built and read when its answer
		 * arrives, which may happen on another thread.
		 */
		private volatile int transId;
		private volatile boolean success;

		SubscribeInfo(String serviceId, int categoryId, String targetId) {
			this.serviceId = serviceId;
			this.categoryId = categoryId;
			this.targetId = targetId;
		}

		public String getServiceId() {
			return serviceId;
		}

		public int getCategoryId() {
			return categoryId;
		}

		public String getTargetId() {
			return targetId;
		}

		/** the request this subscription was last sent in */
		void setTransId(int transId) {
			this.transId = transId;
		}

		public void setSuccess(boolean success) {
			this.success = success;
		}
	}
}
