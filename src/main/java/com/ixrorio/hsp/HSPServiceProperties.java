/*
 * Looks up server addresses by enum name in the "servers" object of the launching info.
 */
package com.ixrorio.hsp;

import org.json.JSONObject;

/**
 * Server addresses (host:port) that login's launching info gives.
 */
public class HSPServiceProperties {

	public enum HSPServerName {
		HSP_SERVERNAME_GAMESVR
	}

	private final JSONObject mServers;

	public HSPServiceProperties(JSONObject servers) {
		mServers = servers;
	}

	/** @return host:port, null when the launching info has no such server */
	public String getServerAddress(HSPServerName name) {
		// The key is the constant's name, for example HSP_SERVERNAME_GAMESVR.
		return mServers.optString(name.name(), null);
	}
}
