package com.nhncorp.skozdgb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixrorio.hsp.HSPConfiguration;
import com.ixrorio.hsp.core.HSPVersion;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.ixrorio.android.npush.library.NPushIntent;
import kr.ixrorio.android.npush.network.NPushNetworkConfig;
import kr.ixrorio.android.npush.service.NPushMessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.npush.NPushServer;

/**
 * Starts the app in its host, Robolectric, with the HSP server stand-in on this machine, and waits
 * for sign-in, then for the push subscription against the NPush server stand-in. The game core's stand-in prints each call it receives ("[game] ...").
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHost.startHSPServer();
		AppHost.startApp();
		// The version is read after startApp, once the SDK has set up during the activity's start.
		System.out.println("HSP SDK " + HSPVersion.getHSPVersion() + " initialized, modules " + HSPVersion.getVersions());
		AppHost.waitForGame("ocSetTicket");
		System.out.println("game server: " + skozdGoogleGrobal.HSP_getGameServerAddress());
		startPush();
	}

	/**
	 * Push: the NPush server stand-in at the app's setting, and the NPush service that the app
	 * asked for, created as a device would; prints the client's states until it is subscribed.
	 */
	private static void startPush() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		new NPushServer(NPushNetworkConfig.getServerHost(app),
				HSPConfiguration.getInstance(app).getConfigurationItem("HSP_PUSH_SERVICE_ID"));
		// A copy-on-write list lets the wait read it while the receiver adds to it, without
		// locking.
		final List<String> states = new CopyOnWriteArrayList<String>();
		IntentFilter filter = new IntentFilter(NPushIntent.RESPONSE_GETSTATE_INTENT);
		// The category is the app's push service id, so only state broadcasts for this service are
		// counted.
		filter.addCategory(HSPConfiguration.getInstance(app).getConfigurationItem("HSP_PUSH_SERVICE_ID"));
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println("push: " + intent.getStringExtra("state"));
				states.add(intent.getStringExtra("state"));
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// getNextStartedService takes the intent that the app started for the push service; the
		// service is then created and given one start command (flags 0, start id 1), as the system
		// would.
		Robolectric.buildService(NPushMessageService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The states before this one are printed by the receiver but do not end the wait.
				return states.contains("NNI Subscribe Success");
			}
		});
	}
}
