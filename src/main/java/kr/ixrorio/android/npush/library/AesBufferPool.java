/*
 * Frames one connection's traffic in both directions. Outgoing AesPacket bytes pile up in
 * sendBuffer until getSendBuffer() takes them all. Incoming bytes are joined in recvBuffer, cut
 * into whole packets by AesPacket.readPacket, decrypted, and parsed into JSON that waits in
 * packetLists until it is read and removed. Every method is synchronized on the pool, so sending
 * and receiving threads share one consistent state.
 */
package kr.ixrorio.android.npush.library;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Buffers of one connection: AesPackets waiting to be written, and received bytes, kept until
 * they make whole packets, which are then read into JSON packets.
 */
public class AesBufferPool {
	private static AesBufferPool instance;

	private final ByteArrayOutputStream sendBuffer = new ByteArrayOutputStream();
	private byte[] recvBuffer = new byte[0];
	private final List<JSONObject> packetLists = new ArrayList<JSONObject>();

	/** the client's pool */
	public static synchronized AesBufferPool getInstance() {
		if (instance == null) {
			instance = new AesBufferPool();
		}
		return instance;
	}

	/** a pool for one connection; the client's is getInstance() */
	public AesBufferPool() {}

	public synchronized void addSendBuffer(byte[] packet) {
		sendBuffer.write(packet, 0, packet.length);
	}

	/**
	 * @return every waiting packet, in order, and empties the send buffer; null when none waits
	 */
	public synchronized byte[] getSendBuffer() {
		if (sendBuffer.size() == 0) {
			return null;
		}
		byte[] buffer = sendBuffer.toByteArray();
		sendBuffer.reset();
		return buffer;
	}

	public synchronized void clearBufferPool() {
		sendBuffer.reset();
		recvBuffer = new byte[0];
		packetLists.clear();
	}

	/**
	 * Adds received bytes; each packet they complete goes to the packet list.
	 */
	public synchronized void addRecvBuffer(byte[] buffer) throws IOException {
		// New bytes are appended to the unread tail, because a packet may arrive split over
		// several reads.
		byte[] joined = Arrays.copyOf(recvBuffer, recvBuffer.length + buffer.length);
		System.arraycopy(buffer, 0, joined, recvBuffer.length, buffer.length);
		recvBuffer = joined;

		AesPacket packet = new AesPacket();
		int size;
		// readPacket returns 0 for a partial packet, which leaves its bytes for the next call. For
		// example, 30 bytes holding a 20-byte packet and 10 bytes of the next one add one JSON and
		// keep 10 bytes.
		while ((size = packet.readPacket(recvBuffer, recvBuffer.length)) > 0) {
			packetLists.add(JsonTranslator.toJson(packet.getBody()));
			recvBuffer = Arrays.copyOfRange(recvBuffer, size, recvBuffer.length);
		}
	}

	public synchronized List<JSONObject> getJsonPacketLists() {
		// Returns a copy, so callers can iterate over it while new packets are being added.
		return new ArrayList<JSONObject>(packetLists);
	}

	public synchronized void removeAllPacketLists() {
		packetLists.clear();
	}
}
