/*
 * Checks that a packet built by AesPacket, with its JSON body encrypted, comes back whole from
 * AesBufferPool even when its bytes arrive in two reads: the first half alone yields nothing, and
 * the second yields exactly the original JSON.
 */
package kr.ixrorio.android.npush.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesBufferPoolTest {

	@Test
	public void packetSplitAcrossTwoReadsIsReadWhole() throws Exception {
		JSONObject json = new JSONObject().put("commandId", 3589).put("transId", 7)
				.put("parameter", new JSONArray().put("hello"));
		AesPacket packet = new AesPacket();
		packet.createPacket(JsonTranslator.toBytes(json));
		byte[] bytes = packet.getPacketBytes();
		// ISO-8859-1 maps each byte to one char, so the plain text "hello" would show if the body
		// were not encrypted.
		assertFalse("body is encrypted", new String(bytes, "ISO-8859-1").contains("hello"));

		AesBufferPool pool = new AesBufferPool();
		int cut = bytes.length / 2;
		pool.addRecvBuffer(Arrays.copyOfRange(bytes, 0, cut));
		// The pool keeps the partial bytes and yields no packet until the rest arrives.
		assertTrue(pool.getJsonPacketLists().isEmpty());

		pool.addRecvBuffer(Arrays.copyOfRange(bytes, cut, bytes.length));
		List<JSONObject> packets = pool.getJsonPacketLists();
		assertEquals(1, packets.size());
		assertEquals(json.toString(), packets.get(0).toString());
	}
}
