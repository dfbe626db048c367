/*
 * Names the action strings and extra keys shared by the service, its retry alarm and the receivers
 * of its broadcasts, so that the sender and receiver of each intent match.
 */
package kr.ixrorio.android.npush.library;

/**
 * Intent actions and extras of the NPush client: the broadcasts it sends and the requests its
 * service takes.
 */
public class NPushIntent {
	/** broadcast with extra "state" ("NNI Connected", "NNI Subscribe Success", ...); category: the service id */
	public static final String RESPONSE_GETSTATE_INTENT = "kr.ixrorio.android.npush.intent.RESPONSE_GETSTATE";
	/** broadcast of a pushed event: extras eventId, serviceId, categoryId, from, message; category: the service id */
	public static final String NOTIFICATION_RECEIVE_INTENT = "kr.ixrorio.android.npush.intent.NOTIFICATION_RECEIVE";

	/** service request: subscribe EXTRA_SERVICE_ID for EXTRA_TARGET_ID */
	public static final String REQUEST_SUBSCRIBE_INTENT = "kr.ixrorio.android.npush.intent.REQUEST_SUBSCRIBE";
	/** service request: unsubscribe every subscription */
	public static final String REQUEST_UNSUBSCRIBE_INTENT = "kr.ixrorio.android.npush.intent.REQUEST_UNSUBSCRIBE";
	/** service request from the retry alarm: connect again */
	public static final String REQUEST_RETRY_CONNECT_INTENT = "kr.ixrorio.android.npush.intent.REQUEST_RETRY_CONNECT";

	/**
	 * These are the extra keys NPushMessageService reads from a subscribe request; the unsubscribe
	 * and retry requests carry no extras.
	 */
	public static final String EXTRA_SERVICE_ID = "serviceId";
	public static final String EXTRA_TARGET_ID = "targetId";

	private NPushIntent() {}
}
