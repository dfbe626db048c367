/*
 * Reads the server address from the app's manifest meta-data and splits it at the last colon.
 * Everything before the colon is the host name, and the digits after it are parsed as the port.
 */
package kr.ixrorio.android.npush.network;

import android.content.Context;
import android.content.pm.PackageManager;

import java.net.InetSocketAddress;

/**
 * Where the NPush server is: the app's meta-data "kr.ixrorio.android.npush.server" (host:port).
 */
public class NPushNetworkConfig {
	public static final String SERVER_META_DATA = "kr.ixrorio.android.npush.server";

	private NPushNetworkConfig() {}

	public static InetSocketAddress getServerHost(Context context) throws PackageManager.NameNotFoundException {
		String server = context.getPackageManager().getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA).metaData.getString(SERVER_META_DATA);
		int colon = server.lastIndexOf(':');
		// This InetSocketAddress constructor tries to resolve the host name at once.
		return new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
	}
}
