/*
 * Converts a JSONObject to UTF-8 bytes and parses UTF-8 bytes back into one; a parse failure is
 * rethrown as an IOException with the JSONException as its cause.
 */
package kr.ixrorio.android.npush.library;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON packet to UTF-8 bytes and back.
 */
public class JsonTranslator {
	private static final String CHARSET = "UTF-8";

	private JsonTranslator() {}

	/**
	 * @return the bytes, null when they can't be made
	 */
	public static byte[] toBytes(JSONObject json) {
		try {
			return json.toString().getBytes(CHARSET);
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch is not reached in practice.
			Logger.e(e);
			return null;
		}
	}

	public static JSONObject toJson(byte[] bytes) throws IOException {
		try {
			// The UnsupportedEncodingException this call can throw is an IOException, so the
			// method's throws clause covers it.
			return new JSONObject(new String(bytes, CHARSET));
		} catch (JSONException e) {
			throw new IOException("not a JSON packet", e);
		}
	}
}
