package com.nhncorp.skozdgb;

import com.ixrorio.hsp.core.HSPVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, with the HSP server stand-in on this machine, and waits
 * for sign-in. The game core's stand-in prints each call it receives ("[game] ...").
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHost.startHSPServer();
		AppHost.startApp();
		System.out.println("HSP SDK " + HSPVersion.getHSPVersion() + " initialized, modules " + HSPVersion.getVersions());
		AppHost.waitForGame("ocSetTicket");
		System.out.println("game server: " + skozdGoogleGrobal.HSP_getGameServerAddress());
	}
}
