/*
 * Encrypts JSON bytes into length-prefixed packets and reads them back. createPacket draws a fresh
 * random IV for every packet and writes the IV and ciphertext behind the length. readPacket first
 * checks that the whole body is buffered and only then decrypts it. One instance keeps the last
 * packet it made and the last body it read.
 */
package kr.ixrorio.android.npush.library;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One NPush packet on the wire: a 4-byte big-endian body length, then the body: a 16-byte IV and
 * the AES/CBC (PKCS5 padded) encryption of the JSON bytes under the protocol's key, which client and
 * server share.
 */
public class AesPacket {
	public static final int HEADER_SIZE = 4;
	private static final int IV_SIZE = 16;
	private static final byte[] PROTOCOL_KEY = {
		0x52, 0x53, 0x3D, 0x38, 0x3A, 0x17, 0x1E, 0x49, 0x72, 0x5b, 0x6e, 0x20, 0x52, 0x6f, 0x6A, 0x62
	};
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private byte[] packetBytes;
	private byte[] body;

	/**
	 * Encrypts and frames the JSON bytes; getPacketBytes() then gives the packet.
	 */
	public void createPacket(byte[] jsonBytes) throws IOException {
		byte[] iv = new byte[IV_SIZE];
		new SecureRandom().nextBytes(iv);
		byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, iv, jsonBytes, 0, jsonBytes.length);
		// The header counts the IV and ciphertext but not itself. For example, 20 JSON bytes pad
		// to 32, so the header holds 48 and the packet is 52 bytes.
		packetBytes = ByteBuffer.allocate(HEADER_SIZE + IV_SIZE + encrypted.length)
				.putInt(IV_SIZE + encrypted.length).put(iv).put(encrypted).array();
	}

	/**
	 * Reads the packet at the start of buffer; getBody() then gives its JSON bytes.
	 * @param length how many bytes of buffer hold data
	 * @return the packet's size in bytes, 0 when the buffer doesn't hold a whole packet yet
	 */
	public int readPacket(byte[] buffer, int length) throws IOException {
		if (length < HEADER_SIZE) {
			return 0;
		}
		// ByteBuffer reads big-endian, which matches putInt in createPacket.
		int bodyLength = ByteBuffer.wrap(buffer, 0, HEADER_SIZE).getInt();
		if (length < HEADER_SIZE + bodyLength) {
			return 0;
		}
		byte[] iv = new byte[IV_SIZE];
		System.arraycopy(buffer, HEADER_SIZE, iv, 0, IV_SIZE);
		// The ciphertext starts after the header and IV, and its length is the body length minus
		// the 16 IV bytes.
		body = crypt(Cipher.DECRYPT_MODE, iv, buffer, HEADER_SIZE + IV_SIZE, bodyLength - IV_SIZE);
		return HEADER_SIZE + bodyLength;
	}

	public byte[] getPacketBytes() {
		return packetBytes;
	}

	public byte[] getBody() {
		return body;
	}

	private static byte[] crypt(int mode, byte[] iv, byte[] data, int offset, int length) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, new SecretKeySpec(PROTOCOL_KEY, "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data, offset, length);
		} catch (GeneralSecurityException e) {
			// Cipher failures, such as bad padding from a damaged packet, reach callers as an
			// IOException.
			throw new IOException("AES packet", e);
		}
	}
}
