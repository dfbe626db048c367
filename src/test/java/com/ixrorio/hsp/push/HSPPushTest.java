/*
 * Runs the game's push client against a local NPushServer that records received packets by command
 * id and can push an event, stop answering, or serve only some service ids. start() clears the
 * subscribe map in the NPushConnectedData singleton, starts the server, registers a receiver for
 * state broadcasts, then starts the app and builds the service the app asked for, waiting for "NNI
 * Connected". Tests then wait on states, the broadcast state strings, or on the server's received
 * counts, and they fire timers and alarms by hand through Robolectric shadows. tearDown destroys
 * the service and stops the server after every test.
 */
package com.ixrorio.hsp.push;

import static com.nhncorp.skozdgb.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrorio.hsp.util.PreferenceUtil;
import com.nhncorp.skozdgb.AppHost;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.SocketChannel;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.ixrorio.android.npush.library.NPushIntent;
import kr.ixrorio.android.npush.network.NPushAssureChecker;
import kr.ixrorio.android.npush.network.NPushConnectedData;
import kr.ixrorio.android.npush.network.NPushNetworkConfig;
import kr.ixrorio.android.npush.network.NPushNetworkController;
import kr.ixrorio.android.npush.network.NPushSocketChannel;
import kr.ixrorio.android.npush.service.NPushMessageService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.npush.NPushServer;

/**
 * The game's push against the NPush server stand-in: the start's subscription, a pushed event,
 * unsubscribing, a refused subscription, a lost answer, failed connects, a lost network and a failed
 * send.
 */
@RunWith(RobolectricTestRunner.class)
public class HSPPushTest {
	/**
	 * The category carried by this app's state broadcasts, and the service id subscribed in most
	 * tests.
	 */
	private static final String SERVICE_ID = "skozdgb";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver and read by awaitState's polling; a copy-on-write list lets contains
	 * iterate while an add happens.
	 */
	private final List<String> states = new CopyOnWriteArrayList<String>();
	private NPushServer server;
	private ServiceController<NPushMessageService> service;

	/** starts the stand-in serving serviceIds, then the app, and the push service it asks for */
	private void start(String... serviceIds) throws Exception {
		// The subscribe map lives in a singleton that outlives a test; clearing it first keeps an
		// earlier test's subscription from counting.
		NPushConnectedData.getInstance().getSubscribeMap().clear();
		// The server listens on the host named by the client's config and serves only the given
		// ids, so any other id is refused, as refusedSubscribeSchedulesRetry relies on.
		server = new NPushServer(NPushNetworkConfig.getServerHost(app), serviceIds);
		IntentFilter filter = new IntentFilter(NPushIntent.RESPONSE_GETSTATE_INTENT);
		filter.addCategory(SERVICE_ID);
		// The receiver records every state string in arrival order; RECEIVER_NOT_EXPORTED limits
		// it to this app's own broadcasts.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra("state"));
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);

		AppHost.startApp();
		// The app only asks for the service. The test builds it from the recorded intent and runs
		// its start command itself.
		Intent request = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(NPushMessageService.class, request).create().startCommand(0, 1);
		awaitState("NNI Connected");
	}

	@After
	public void tearDown() throws Exception {
		// Either may be null; failedConnectsRetryByAlarmUpToTheLimit, for one, never makes a
		// server.
		if (service != null) {
			service.destroy();
		}
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void startReachesSubscribeSuccess() throws Exception {
		start(SERVICE_ID);
		awaitState("NNI Subscribe Success");
		// The first packet under 3587 carries a parameter array whose first entry holds the
		// service id at index 0 and the device id at index 2.
		JSONArray sub = server.getReceived(3587).get(0).getJSONArray("parameter").getJSONArray(0);
		assertEquals(SERVICE_ID, sub.getString(0));
		assertEquals(PreferenceUtil.getDeviceId(), sub.getString(2));
	}

	@Test
	public void pushedEventEndsInNotificationAndActivity() throws Exception {
		start(SERVICE_ID);
		awaitState("NNI Subscribe Success");
		// push returns how many clients the event went to; 1 means the subscribed client was
		// reached.
		assertEquals(1, server.push(SERVICE_ID, "hsp", "Your hearts are full"));
		// Waits for the client's 36357 packet before looking for the notification.
		awaitReceived(36357, 1);
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).getAllNotifications().size() == 1;
			}
		});
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Your hearts are full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Sending the content intent opens HSPPushActivity, which shows the pushed text in the
		// first child of its content view.
		notification.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(HSPPushActivity.class.getName(), opened.getComponent().getClassName());
		HSPPushActivity activity = Robolectric.buildActivity(HSPPushActivity.class, opened).setup().get();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		assertEquals("Your hearts are full", ((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void unsubscribeStopsService() throws Exception {
		start(SERVICE_ID);
		awaitState("NNI Subscribe Success");
		// The unsubscribe reaches the running service as a new start command with the next start
		// id.
		service.withIntent(new Intent(app, NPushMessageService.class).setAction(NPushIntent.REQUEST_UNSUBSCRIBE_INTENT))
				.startCommand(0, 2);
		awaitState("NNI Unsubscribe Success");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service.get()).isStoppedBySelf();
			}
		});
		// A finished unsubscribe leaves the subscribe map empty, and the service has stopped
		// itself.
		assertTrue(NPushConnectedData.getInstance().getSubscribeMap().isEmpty());
	}

	@Test
	public void refusedSubscribeSchedulesRetry() throws Exception {
		start("otherservice");
		// The refused id never gets a success state; the client instead schedules another try on
		// the main looper.
		awaitReceived(3587, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for a main-looper task due in the future, so its delay can be read; a
				// retry between 10 and 60 seconds passes.
				return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis();
			}
		});
		long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
		assertTrue("retry after " + delay, delay >= 10000 && delay <= 60000);

		// Advancing the paused clock by exactly that delay runs the retry, which sends a second
		// 3587 packet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
		awaitReceived(3587, 2);
		assertFalse(states.contains("NNI Subscribe Success"));
	}

	@Test
	public void unansweredPacketIsSentAgain() throws Exception {
		start(SERVICE_ID);
		awaitState("NNI Subscribe Success");
		// With answering off, the unsubscribe packet stays unacknowledged and is kept in the
		// assure checker.
		server.setAnswering(false);
		service.withIntent(new Intent(app, NPushMessageService.class).setAction(NPushIntent.REQUEST_UNSUBSCRIBE_INTENT))
				.startCommand(0, 2);
		awaitReceived(3588, 1);
		JSONObject sent = server.getReceived(3588).get(0);

		// what the assure checker's 10 s timer runs
		Method timeOut = NPushAssureChecker.class.getDeclaredMethod("resetConnectTimeOut", int.class, JSONObject.class);
		timeOut.setAccessible(true);
		timeOut.invoke(NPushAssureChecker.getInstance(), sent.getInt("transId"), sent);
		awaitReceived(3588, 2);
		assertEquals(sent.toString(), server.getReceived(3588).get(1).toString());
		// Removing the packet keeps it from being resent after the test ends.
		NPushAssureChecker.getInstance().removeAssureCheckPacket(sent.getInt("transId"));
	}

	@Test
	public void failedConnectsRetryByAlarmUpToTheLimit() throws Exception {
		// Built without start(): nothing listens, so every connect fails and leaves a retry alarm.
		service = Robolectric.buildService(NPushMessageService.class).create(); // no server listens
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) service.get().getSystemService(Context.ALARM_SERVICE));
		// Three alarms are fired by hand, each by passing its saved intent as the next start
		// command.
		for (int retry = 1; retry <= 3; retry++) {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return alarms.peekNextScheduledAlarm() != null;
				}
			});
			// the alarm goes off: the service connects again, and fails again
			service.withIntent(shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent()).startCommand(0, retry);
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// -1 is the status after the last failed connect; the sleep and idle give any late
				// scheduling time to appear before the check that no alarm is left.
				return NPushNetworkController.getInstance().getCurrentNetworkStatus() == -1;
			}
		});
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("no retry past the limit", alarms.peekNextScheduledAlarm());
	}

	@Test
	public void lostNetworkReconnectsOverTheOneStillUp() throws Exception {
		start(SERVICE_ID);
		awaitState("NNI Subscribe Success");
		final NPushNetworkController controller = NPushNetworkController.getInstance();
		// Connectivity is faked on the controller's own service context, the one it reads the
		// active network from.
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) controller.getServiceContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo wifiLost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
		// The same broadcast is sent twice; only the active network changes between the two.
		Intent broadcast = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifiLost);

		// no network left: the connection is dropped
		connectivity.setActiveNetworkInfo(null);
		app.sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
		// With no active network the status leaves 2, the value it holds again once reconnected at
		// the end.
		assertNotEquals(2, controller.getCurrentNetworkStatus());

		// mobile data is still up: the client connects and subscribes again over it
		connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(broadcast);
		// A second 3585 and a second 3587 packet show the new connection and the new subscription
		// over it.
		awaitReceived(3585, 2);
		awaitReceived(3587, 2);
		assertEquals(2, controller.getCurrentNetworkStatus());
	}

	@Test
	public void failedSendDropsTheConnectionAndIsSentAgainOnTheNext() throws Exception {
		start(SERVICE_ID);
		awaitState("NNI Subscribe Success");
		// The channel sits in a static field read by reflection; holding the socket's lock while
		// output is shut keeps the event loop from reading meanwhile.
		NPushSocketChannel socket = NPushSocketChannel.getInstance(app);
		Field channel = NPushSocketChannel.class.getDeclaredField("npushSocketChannel");
		channel.setAccessible(true);
		synchronized (socket) { // the event loop reads nothing meanwhile
			((SocketChannel) channel.get(null)).shutdownOutput(); // the unsubscribe's write fails
			service.withIntent(new Intent(app, NPushMessageService.class).setAction(NPushIntent.REQUEST_UNSUBSCRIBE_INTENT))
					.startCommand(0, 2);
		}
		// The failed write leaves the status at -1 and a retry alarm set.
		assertEquals(-1, NPushNetworkController.getInstance().getCurrentNetworkStatus());

		// the retry alarm goes off: a new connection, which sends the unanswered unsubscribe
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		service.withIntent(shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent()).startCommand(0, 3);
		awaitReceived(3585, 2);
		// The new connection sends the unanswered packet again with no new request from the test.
		awaitReceived(3588, 1);
	}

	/**
	 * Polls until the given state has arrived at any time, so a state broadcast before the call
	 * still counts.
	 */
	private void awaitState(final String state) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return states.contains(state);
			}
		});
	}

	/**
	 * Waits for at least count packets, so extra ones from retries can't make the wait miss.
	 */
	private void awaitReceived(final int commandId, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.getReceived(commandId).size() >= count;
			}
		});
	}
}
