/*
 * Wraps a numeric code and a message, built either directly or from a server answer.
 */
package com.ixrorio.hsp;

import org.json.JSONObject;

/**
 * Result of an HSP call: code 0 is success.
 */
public class HSPResult {

	public static final int HSP_SUCCESS = 0;
	/** the HSP server could not be reached */
	public static final int HSP_ERR_NETWORK = -1;
	/** the store did not charge the purchase */
	public static final int HSP_ERR_NOT_PAID = -2;

	private final int mCode;
	private final String mMessage;

	public HSPResult(int code, String message) {
		mCode = code;
		mMessage = message;
	}

	/** from an HSP server answer: its "code" and "message" */
	public HSPResult(JSONObject answer) {
		// optInt gives 0 and optString an empty string for missing keys, so an answer without
		// "code" reads as HSP_SUCCESS.
		this(answer.optInt("code"), answer.optString("message"));
	}

	public boolean isSuccess() {
		// Only code 0 counts as success; every negative or positive code is a failure.
		return mCode == HSP_SUCCESS;
	}

	public int getCode() {
		return mCode;
	}

	@Override
	public String toString() {
		return "HSPResult [code=" + mCode + ", message=" + mMessage + "]";
	}
}
