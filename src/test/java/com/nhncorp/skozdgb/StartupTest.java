package com.nhncorp.skozdgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.core.HSPVersion;
import com.ixrorio.hsp.ui.HSPUiActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Test
	public void startInitializesSdkAndStartsGameCore() throws Exception {
		AppHost.startHSPServer();
		skozdGoogleGrobal game = AppHost.startApp().get();

		// waitForGame returns every call gathered, so contains picks out the one awaited.
		assertTrue(AppHost.waitForGame("ocStartup()").contains("ocStartup()"));
		assertEquals("1.6.1", HSPVersion.getHSPVersion());
		assertEquals("1.6", HSPVersion.getHSPPlatformVersion());
		// getVersions maps each module's name to its version.
		assertEquals("1.6.1", HSPVersion.getVersions().get("NPush"));
		assertFalse(game.isFinishing());
	}

	@Test
	public void permissionNotGrantedFailsStart() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// This is Robolectric's own package record, so editing it changes what the next start
		// reads; the app then no longer asks for WAKE_LOCK.
		PackageInfo app = shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		List<String> permissions = new ArrayList<String>(Arrays.asList(app.requestedPermissions));
		permissions.remove("android.permission.WAKE_LOCK");
		app.requestedPermissions = permissions.toArray(new String[0]);

		assertStartFails();
	}

	@Test
	public void activityNotDeclaredFailsStart() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// After this, HSPUiActivity is no longer declared in the package.
		shadowOf(context.getPackageManager()).removeActivity(new ComponentName(context, HSPUiActivity.class));

		assertStartFails();
	}

	private void assertStartFails() throws Exception {
		skozdGoogleGrobal game = AppHost.startApp().get();

		assertEquals("HSPCore.initialize Failed!", ShadowToast.getTextOfLatestToast());
		assertTrue(game.isFinishing());
	}

	@Test
	public void versionFallsBackWithoutVersionResource() {
		// A context naming the package "android" lacks the version resource, so the full version
		// falls back to "1.6.0.patch1" while the platform version stays "1.6".
		HSPVersion.initialize(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public String getPackageName() {
				return "android";
			}
		});

		assertEquals("1.6.0.patch1", HSPVersion.getHSPVersion());
		assertEquals("1.6", HSPVersion.getHSPPlatformVersion());
	}
}
