package standin.hsp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the HSP server, which can't be had: a small HTTP server on loopback keeping its data
 * in memory. Each call is a JSON body posted to a path; each answer has "code" (0 is success) and
 * "message". The launching info and the promotions per game come from stubs/hsp-server.json.
 */
public final class HSPServer implements HttpHandler {

	public static final int ERR_UNKNOWN_GAME = 1001;
	public static final int ERR_NO_MEMBER_FOR_DEVICE = 2001;
	public static final int ERR_NOT_SIGNED_IN = 3001;
	public static final int ERR_NO_PROMOTION = 4001;
	public static final int ERR_PROMOTION_NOT_LAUNCHED = 4002;
	public static final int ERR_INVALID_PURCHASE = 5001;

	private static final int PROMOTION_EXISTS = 1;
	private static final int PROMOTION_REWARD_REQUIRED = 2;
	private static final int PROMOTION_COMPLETED = 0;

	private static HSPServer sRunning;

	private final HttpServer mServer;
	private final String mAddress;
	private final JSONObject mGames;
	private final Map<String, Member> mDevices = new HashMap<String, Member>();
	private final Map<String, Member> mSessions = new HashMap<String, Member>();
	private final List<Member> mMembers = new ArrayList<Member>();
	private long mNextMemberNo = 100001;
	private long mNextItemSequence = 1;
	private long mNextTransactionId = 1;

	private static final class Member {
		final long memberNo;
		final String nickname;
		final Map<String, Long> scores = new HashMap<String, Long>();
		final Map<Integer, Integer> promotions = new HashMap<Integer, Integer>();
		final List<JSONObject> items = new ArrayList<JSONObject>();

		Member(long memberNo) {
			this.memberNo = memberNo;
			this.nickname = "Player" + memberNo;
		}
	}

	private HSPServer(String address) throws IOException, JSONException {
		String[] hostPort = address.split(":");
		mAddress = address;
		mGames = new JSONObject(new String(Files.readAllBytes(new File("stubs/hsp-server.json").toPath()), "UTF-8"))
				.getJSONObject("games");
		mServer = HttpServer.create(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	/**
	 * Starts the server on host:port, fresh, stopping one that runs.
	 */
	public static synchronized HSPServer start(String address) throws IOException, JSONException {
		stop();
		sRunning = new HSPServer(address);
		return sRunning;
	}

	public static synchronized void stop() {
		if (sRunning != null) {
			sRunning.mServer.stop(0);
			sRunning = null;
		}
	}

	/** the launching info of a game, which a caller may change */
	public synchronized JSONObject getLaunchingInfo(int gameNo) {
		return mGames.optJSONObject(String.valueOf(gameNo)).optJSONObject("lncInfo");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		byte[] answer;
		String type = "application/json; charset=utf-8";
		try {
			if (path.equals("cgp/button.png")) {
				answer = Files.readAllBytes(new File(mGames.getJSONObject(exchange.getRequestURI().getQuery())
						.getJSONObject("promotion").getString("buttonImage")).toPath());
				type = "image/png";
			} else {
				answer = call(path, new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")))
						.toString().getBytes("UTF-8");
			}
		} catch (JSONException e) {
			answer = ("{\"code\":400,\"message\":\"" + e.getMessage().replace('"', '\'') + "\"}").getBytes("UTF-8");
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private synchronized JSONObject call(String path, JSONObject request) throws JSONException {
		int gameNo = request.getInt("gameNo");
		JSONObject game = mGames.optJSONObject(String.valueOf(gameNo));
		if (game == null) {
			return answer(ERR_UNKNOWN_GAME, "unknown game " + gameNo);
		}
		if (path.equals("lnc")) {
			return answer(0, "success").put("lncInfo", game.getJSONObject("lncInfo"));
		}
		if (path.equals("login")) {
			return login(request.getString("deviceId"), request.getBoolean("manual"));
		}
		Member member = mSessions.get(request.optString("ticket"));
		if (member == null) {
			return answer(ERR_NOT_SIGNED_IN, "not signed in");
		}
		if (path.equals("suspend")) {
			// the member goes offline; the ticket stays good for the SDK's screens over the game
			return answer(0, "success");
		}
		if (path.equals("reset")) {
			mSessions.remove(request.getString("ticket"));
			Member newMember = newMember();
			for (Map.Entry<String, Member> device : mDevices.entrySet()) {
				if (device.getValue() == member) {
					device.setValue(newMember);
				}
			}
			return signIn(newMember);
		}
		if (path.equals("profile")) {
			return answer(0, "success").put("memberNo", member.memberNo).put("nickname", member.nickname);
		}
		if (path.equals("ranking/report")) {
			member.scores.put(gameNo + "_" + request.getInt("categoryKey"), request.getLong("score"));
			return answer(0, "success");
		}
		if (path.equals("ranking/list")) {
			return answer(0, "success").put("rankings", rankings(gameNo + "_" + request.optInt("categoryKey", 1)));
		}
		if (path.startsWith("cgp/")) {
			return promotion(path, game, gameNo, member);
		}
		if (path.equals("payment/register")) {
			if (request.optString("receipt").length() == 0) {
				return answer(ERR_INVALID_PURCHASE, "no receipt");
			}
			member.items.add(new JSONObject().put("gameNo", gameNo).put("itemId", request.getString("productId"))
					.put("itemSequence", mNextItemSequence++).put("receipt", request.getString("receipt")));
			return answer(0, "success");
		}
		if (path.equals("itemdelivery/request")) {
			return deliveries(gameNo, member);
		}
		if (path.equals("itemdelivery/finish")) {
			JSONArray sequences = request.getJSONArray("itemSequences");
			for (JSONObject item : member.items) {
				for (int i = 0; i < sequences.length(); i++) {
					if (item.getLong("itemSequence") == sequences.getLong(i)
							&& item.optLong("transactionId") == request.getLong("transactionId")) {
						item.put("delivered", true);
					}
				}
			}
			return answer(0, "success");
		}
		return answer(404, "no such call: " + path);
	}

	private JSONObject login(String deviceId, boolean manual) throws JSONException {
		Member member = mDevices.get(deviceId);
		if (member == null) {
			if (!manual) {
				return answer(ERR_NO_MEMBER_FOR_DEVICE, "this device has not signed in before");
			}
			member = newMember();
			mDevices.put(deviceId, member);
		}
		return signIn(member);
	}

	private Member newMember() {
		Member member = new Member(mNextMemberNo++);
		mMembers.add(member);
		return member;
	}

	private JSONObject signIn(Member member) throws JSONException {
		String ticket = UUID.randomUUID().toString();
		mSessions.put(ticket, member);
		return answer(0, "success").put("memberNo", member.memberNo).put("nickname", member.nickname).put("ticket", ticket);
	}

	private JSONArray rankings(final String category) throws JSONException {
		List<Member> ranked = new ArrayList<Member>();
		for (Member member : mMembers) {
			if (member.scores.containsKey(category)) {
				ranked.add(member);
			}
		}
		Collections.sort(ranked, new Comparator<Member>() {
			public int compare(Member a, Member b) {
				return b.scores.get(category).compareTo(a.scores.get(category));
			}
		});
		JSONArray rankings = new JSONArray();
		for (Member member : ranked) {
			rankings.put(new JSONObject().put("nickname", member.nickname).put("score", member.scores.get(category)));
		}
		return rankings;
	}

	/**
	 * Per member: the promotion exists until it is launched, then its reward is required until it is
	 * completed, then there is none.
	 */
	private JSONObject promotion(String path, JSONObject game, int gameNo, Member member) throws JSONException {
		JSONObject promotion = game.optJSONObject("promotion");
		Integer state = promotion == null ? Integer.valueOf(PROMOTION_COMPLETED) : member.promotions.get(gameNo);
		if (state == null) {
			state = PROMOTION_EXISTS;
		}
		if (path.equals("cgp/check")) {
			JSONObject answer = answer(0, "success").put("state", state);
			return state == PROMOTION_COMPLETED ? answer : answer.put("promotion", new JSONObject()
					.put("link", promotion.getString("link"))
					.put("rewardValue", promotion.getInt("rewardValue"))
					.put("buttonImageUrl", "http://" + mAddress + "/cgp/button.png?" + gameNo));
		}
		if (path.equals("cgp/launch") && state == PROMOTION_EXISTS) {
			member.promotions.put(gameNo, PROMOTION_REWARD_REQUIRED);
			return answer(0, "success");
		}
		if (path.equals("cgp/complete") && state == PROMOTION_REWARD_REQUIRED) {
			member.promotions.put(gameNo, PROMOTION_COMPLETED);
			return answer(0, "success");
		}
		return path.equals("cgp/complete") ? answer(ERR_PROMOTION_NOT_LAUNCHED, "the promotion was not launched")
				: answer(ERR_NO_PROMOTION, "no promotion to launch");
	}

	/**
	 * The member's undelivered items, under a new transaction id; the receipt lists their purchases'
	 * receipts.
	 */
	private JSONObject deliveries(int gameNo, Member member) throws JSONException {
		long transactionId = mNextTransactionId++;
		JSONArray items = new JSONArray();
		JSONArray receipts = new JSONArray();
		for (JSONObject item : member.items) {
			if (item.getInt("gameNo") == gameNo && !item.optBoolean("delivered")) {
				item.put("transactionId", transactionId);
				items.put(new JSONObject().put("itemId", item.getString("itemId")).put("itemSequence", item.getLong("itemSequence")));
				receipts.put(item.getString("receipt"));
			}
		}
		return answer(0, "success").put("transactionId", transactionId).put("items", items).put("receipt", receipts.toString());
	}

	private static JSONObject answer(int code, String message) throws JSONException {
		return new JSONObject().put("code", code).put("message", message);
	}
}
