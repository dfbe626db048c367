package standin.npush;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kr.ixrorio.android.npush.library.AesBufferPool;
import kr.ixrorio.android.npush.library.AesPacket;
import kr.ixrorio.android.npush.library.JsonTranslator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the NPush server, which push clients keep a connection to: a TCP server on
 * loopback speaking the client's packets.
 * Answers connect (3585 → 36353), subscribe (3587 → 36355; result 1 when a service id isn't
 * served here, else 0) and unsubscribe (3588 → 36356); push() is the operator's call that sends
 * an event (3589) to the subscribed targets of a service id. It keeps every packet it got,
 * the client's event answers (36357) among them, for getReceived().
 */
public class NPushServer {
	private static final int ANSWER_BIT = 0x8000;

	private final ServerSocket serverSocket;
	private final Set<String> serviceIds;
	private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
	private final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();
	private final AtomicInteger eventCounter = new AtomicInteger();
	private volatile boolean answering = true;

	/**
	 * Starts listening at address, serving the given service ids.
	 */
	public NPushServer(InetSocketAddress address, String... serviceIds) throws IOException {
		this.serviceIds = new HashSet<String>(Arrays.asList(serviceIds));
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(address);
		Thread acceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						Connection connection = new Connection(serverSocket.accept());
						connections.add(connection);
						new Thread(connection, "NPushServer-connection").start();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "NPushServer-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	/**
	 * Operator's call: pushes an event to every target subscribed to serviceId.
	 * @return how many targets it was sent to
	 */
	public int push(String serviceId, String from, String message) throws JSONException {
		int count = 0;
		for (Connection connection : connections) {
			for (JSONArray sub : connection.subscriptions.values()) {
				if (sub.getString(0).equals(serviceId)) {
					int eventNo = eventCounter.incrementAndGet();
					JSONArray event = new JSONArray().put(0).put("event" + eventNo)
							.put(serviceId).put(sub.getInt(1)).put(from).put(message);
					if (connection.send(3589, eventNo, new JSONArray().put(event))) {
						count++;
					}
				}
			}
		}
		return count;
	}

	/**
	 * false: requests are taken but not answered, as when answers get lost.
	 */
	public void setAnswering(boolean answering) {
		this.answering = answering;
	}

	/**
	 * @return the packets got with this commandId, oldest first
	 */
	public List<JSONObject> getReceived(int commandId) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject packet : received) {
			if (packet.optInt("commandId") == commandId) {
				list.add(packet);
			}
		}
		return list;
	}

	public void stop() throws IOException {
		serverSocket.close();
		for (Connection connection : connections) {
			connection.socket.close();
		}
	}

	private class Connection implements Runnable {
		final Socket socket;
		final AesBufferPool pool = new AesBufferPool();
		/** [serviceId, categoryId, targetId], keyed serviceId_categoryId */
		final Map<String, JSONArray> subscriptions = new ConcurrentHashMap<String, JSONArray>();

		Connection(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				InputStream in = socket.getInputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) > 0) {
					pool.addRecvBuffer(Arrays.copyOf(buffer, read));
					for (JSONObject packet : pool.getJsonPacketLists()) {
						onPacket(packet);
					}
					pool.removeAllPacketLists();
				}
			} catch (Exception e) {
				// the connection ends
			} finally {
				connections.remove(this);
				try {
					socket.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}

		private void onPacket(JSONObject packet) throws JSONException {
			received.add(packet);
			int commandId = packet.getInt("commandId");
			JSONArray parameter = packet.getJSONArray("parameter");
			int result = 0;
			switch (commandId) {
				case 3587:
					for (int i = 0; i < parameter.length(); i++) {
						if (!serviceIds.contains(parameter.getJSONArray(i).getString(0))) {
							result = 1;
						}
					}
					for (int i = 0; result == 0 && i < parameter.length(); i++) {
						subscriptions.put(key(parameter.getJSONArray(i)), parameter.getJSONArray(i));
					}
					break;
				case 3588:
					for (int i = 0; i < parameter.length(); i++) {
						subscriptions.remove(key(parameter.getJSONArray(i)));
					}
					break;
				case 3585:
					break;
				default:
					return; // answers need none
			}
			if (answering) {
				send(commandId + ANSWER_BIT, packet.getInt("transId"), new JSONArray().put(result));
			}
		}

		private String key(JSONArray sub) throws JSONException {
			return sub.getString(0) + "_" + sub.getInt(1);
		}

		synchronized boolean send(int commandId, int transId, JSONArray parameter) throws JSONException {
			JSONObject packet = new JSONObject().put("commandId", commandId).put("transId", transId).put("parameter", parameter);
			try {
				AesPacket aesPacket = new AesPacket();
				aesPacket.createPacket(JsonTranslator.toBytes(packet));
				socket.getOutputStream().write(aesPacket.getPacketBytes());
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}
}
