/*
 * HSPInternalState holds the current value; login sets ONLINE and suspend sets OFFLINE.
 */
package com.ixrorio.hsp;

/**
 * SDK state: INIT after initialize, ONLINE once signed in, OFFLINE while the session is suspended.
 */
public enum HSPState {
	HSP_STATE_INIT, HSP_STATE_ONLINE, HSP_STATE_OFFLINE
}
