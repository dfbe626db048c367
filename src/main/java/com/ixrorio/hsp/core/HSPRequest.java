/*
 * Sends every HSP server call as a JSON POST to the configured address plus a path, and returns
 * the answer object. The blocking post builds the body, writes it and reads the whole reply. It
 * turns any I/O or JSON failure into an answer with code HSP_ERR_NETWORK, so callers always get an
 * object. The callback overload runs that on a new thread and hands the answer to the main thread.
 */
package com.ixrorio.hsp.core;

import android.os.Handler;
import android.os.Looper;

import com.ixrorio.hsp.HSPConfiguration;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the HSP server (HSP_SERVER_ADDRESS in the settings): a JSON body posted to a path, with
 * the game number and the signed-in ticket; the answer has "code" (0 is success) and "message".
 */
public final class HSPRequest {
	private static final String TAG = "HSPRequest";

	public interface Callback {
		/** runs on the main thread */
		void onResponse(JSONObject answer);
	}

	private HSPRequest() {}

	private static String getServerUrl() {
		return "http://" + HSPConfiguration.getInstance(ResourceUtil.getContext())
				.getConfigurationItem("HSP_SERVER_ADDRESS") + "/";
	}

	/**
	 * Blocks: call it off the main thread. The body is the game number, the signed-in ticket and the
	 * given keys and values. A server that can't be reached gives code HSP_ERR_NETWORK.
	 */
	public static JSONObject post(String path, Object... keysAndValues) {
		try {
			HSPCore core = HSPCore.getInstance();
			JSONObject body = new JSONObject().put("gameNo", core.getGameNo()).put("ticket", core.getTicket());
			// Arguments alternate key then value: "score", 120, "categoryKey", 3 puts score=120 at
			// i=0 and categoryKey=3 at i=2.
			for (int i = 0; i < keysAndValues.length; i += 2) {
				// wrap turns collections and arrays into a JSONArray, so a List of item sequences
				// goes out as a JSON array.
				body.put((String) keysAndValues[i], JSONObject.wrap(keysAndValues[i + 1]));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(getServerUrl() + path).openConnection();
			// Timeouts in milliseconds: 5 s to connect and 10 s to read.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			// The body is fully written and closed before getInputStream reads the reply.
			out.close();
			JSONObject answer = new JSONObject(new String(readAll(connection.getInputStream()), "UTF-8"));
			Log.d(TAG, path + " -> " + answer.optInt("code"));
			return answer;
		} catch (IOException e) {
			Log.e(TAG, path + ": " + e, e);
			// I/O failures and parse failures alike become the same network-error answer.
			return error(e);
		} catch (JSONException e) {
			Log.e(TAG, path + ": " + e, e);
			return error(e);
		}
	}

	/**
	 * Posts on a worker thread and hands the answer to the callback on the main thread.
	 */
	public static void post(final String path, final Callback callback, final Object... keysAndValues) {
		new Thread("HSP " + path) {
			public void run() {
				final JSONObject answer = post(path, keysAndValues);
				// Even the error answer reaches the callback, on the main thread.
				runOnMainThread(new Runnable() {
					public void run() {
						callback.onResponse(answer);
					}
				});
			}
		}.start();
	}

	public static void runOnMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Reads in 4096-byte chunks until end of stream, then closes the stream, so the caller must
	 * not reuse it.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	private static JSONObject error(Exception e) {
		JSONObject answer = new JSONObject();
		try {
			answer.put("code", HSPResult.HSP_ERR_NETWORK).put("message", "HSP server unreachable: " + e);
		} catch (JSONException ignored) {
			// the keys and values are plain
		}
		return answer;
	}
}
