package com.nhncorp.skozdgb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;

import com.ixrorio.hsp.HSPConfiguration;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.cgp.HSPCGP;
import com.ixrorio.hsp.core.HSPInternalState;
import com.ixrorio.hsp.litmus.LitmusService;
import com.ixrorio.hsp.ui.HSPUiActivity;

import java.lang.reflect.Field;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.hsp.HSPServer;

/**
 * The host's part of running the app in Robolectric, as a device and the HSP server would do it.
 */
public final class AppHost {

	/**
	 * Gathers what GameCore.takeCalls drained across the rounds of one waitForGame. It is static
	 * and outlives a test, so startApp empties it, and waitForGame empties it once it returns.
	 */
	private static final StringBuilder sGameCalls = new StringBuilder();
	/**
	 * Set only by startApp. openLaunchedScreen pauses this activity, so that method needs an
	 * earlier startApp.
	 */
	private static ActivityController<skozdGoogleGrobal> sGame;

	private AppHost() {}

	/**
	 * A device's framework defines the platform permissions; Robolectric's defines almost none, so
	 * each one that the manifest asks for is defined here.
	 */
	public static void definePlatformPermissions() throws PackageManager.NameNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		PackageManager pm = context.getPackageManager();
		PackageInfo app = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
		for (String permission : app.requestedPermissions) {
			// Only platform names are defined here; a permission the app defines itself is left to
			// the manifest.
			if (permission.startsWith("android.permission.")) {
				PermissionInfo info = new PermissionInfo();
				info.name = permission;
				shadowOf(pm).addPermissionInfo(info);
			}
		}
	}

	/** starts the HSP server stand-in, fresh, at the address that the app's settings give */
	public static HSPServer startHSPServer() throws Exception {
		return HSPServer.start(HSPConfiguration.getInstance(RuntimeEnvironment.getApplication())
				.getConfigurationItem("HSP_SERVER_ADDRESS"));
	}

	/**
	 * Starts the launcher activity (create, start and resume) as a fresh process would: the SDK's
	 * work left from an earlier start ends, then its singletons, which outlive a test in
	 * Robolectric, are cleared.
	 */
	public static ActivityController<skozdGoogleGrobal> startApp() throws Exception {
		// The old start's requests end before its singletons are cleared, so their answers can't
		// land in the state of the new start.
		waitForRequests();
		setStatic(HSPCore.class, "sInstance", null);
		setStatic(LitmusService.class, "litmus", null);
		setStatic(HSPCGP.class, "sPromotionInfo", null);
		setStatic(HSPInternalState.class, "sState", null);
		// Drains calls that an earlier start recorded, so waitForGame sees only this start's
		// calls.
		GameCore.takeCalls();
		sGameCalls.setLength(0);
		// Runs on each start, before setup, so the activity's start sees the permissions in place.
		definePlatformPermissions();
		// setup drives create, start and resume (and visible) in one call.
		sGame = Robolectric.buildActivity(skozdGoogleGrobal.class).setup();
		return sGame;
	}

	/** runs the main looper until the SDK's requests have ended and their answers were handled */
	public static void waitForRequests() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A thread named with the "HSP " prefix counts as a request still running; while
				// any lives, the wait goes on.
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					if (thread.getName().startsWith("HSP ")) {
						return false;
					}
				}
				// Only after those threads are gone does the main looper need to be idle, so
				// answers they posted to it have been handled.
				return shadowOf(Looper.getMainLooper()).isIdle();
			}
		});
	}

	/** starts the SDK screen that the game launched, over the game, which pauses as on a device */
	public static HSPUiActivity openLaunchedScreen() {
		Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The game pauses before the screen is set up, in the order a device uses for the activity
		// below.
		sGame.pause();
		return Robolectric.buildActivity(HSPUiActivity.class, screen).setup().get();
	}

	/** starts the HSP server stand-in and the app, and waits until the game has its ticket */
	public static ActivityController<skozdGoogleGrobal> startSignedIn() throws Exception {
		startHSPServer();
		ActivityController<skozdGoogleGrobal> app = startApp();
		// ocSetTicket is the game core call that the wait takes as signed in.
		waitForGame("ocSetTicket");
		return app;
	}

	/**
	 * Runs the main looper until the game core has received the call.
	 *
	 * @return the calls that the game core received meanwhile, one line each
	 */
	public static String waitForGame(final String call) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// takeCalls drains at each round, so the text is appended: if one round takes
				// "ocStartup()" and a later one "ocSetTicket", both lines are in the result.
				sGameCalls.append(GameCore.takeCalls());
				return sGameCalls.indexOf(call) >= 0;
			}
		});
		String calls = sGameCalls.toString();
		sGameCalls.setLength(0);
		return calls;
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		// getDeclaredField finds only a field declared in cls itself, not in a superclass; the
		// field is static, so set takes a null instance.
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** runs the main looper until the condition holds, failing after 10 s */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each round first runs what is queued on the main looper, then checks, so work posted
			// by background threads is handled before the condition is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The time is checked after the condition, so a condition met in the last round still
			// passes; fail throws and ends the loop.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			// The short sleep gives background threads time to run between rounds.
			Thread.sleep(10);
		}
	}
}
