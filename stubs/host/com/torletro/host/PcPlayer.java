/*
 * Stand-in for the PC media player that the app controls: a host this project does not rebuild.
 * Written from what the app sends and reads. It answers SSDP searches for the RemoteControl
 * service, announces itself with NOTIFY, serves its description and the API 2 (or API 1) control
 * requests from its own state, receives the UDP mouse and keyboard packets, and prints one line
 * for each request or packet it gets.
 *
 * Options: name=NAME api=1|2 version=N edition=TYPE pass=CODE (comma or space separated).
 */
package com.torletro.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PcPlayer {
	static final String SERVICE_TYPE = "urn:schemas-torletro-com:service:RemoteControl:1";
	private static final String GROUP = "239.255.255.250";
	private static final int SSDP_PORT = 1900;

	final String mName;
	final String mUuid;
	final int mApi;
	final String mVersion;
	final String mEdition;
	final String mPass;

	private HttpServer mHttp;
	private DatagramSocket mUdp;
	private MulticastSocket mSsdp;
	private volatile String mToken = null;
	private final int mUdpToken = 4711;
	private int mAudioIdx = 0;
	private int mSubtitleIdx = -1;
	private String mText = "";

	public PcPlayer(String name, int api, String version, String edition, String pass) {
		mName = name;
		mUuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
		mApi = api;
		mVersion = version;
		mEdition = edition;
		mPass = pass;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> opt = new LinkedHashMap<String, String>();
		for (String part : String.join(",", args).split(",")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				opt.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
			}
		}
		final PcPlayer player = new PcPlayer(opt.getOrDefault("name", "PC"), Integer.parseInt(opt.getOrDefault("api", "2")),
				opt.getOrDefault("version", "16"), opt.getOrDefault("edition", "ULTRA"), opt.get("pass"));
		player.start();
		Runtime.getRuntime().addShutdownHook(new Thread(player::stop));
		Thread.currentThread().join();
	}

	/** every line printed, for a caller in the same process */
	public final List<String> mLog = new CopyOnWriteArrayList<String>();

	void log(String line) {
		mLog.add(line);
		System.out.println("[" + mName + "] " + line);
		System.out.flush();
	}

	public String location() {
		return "http://127.0.0.1:" + mHttp.getAddress().getPort() + "/description.xml";
	}

	public void start() throws IOException {
		mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
		mHttp.createContext("/", this::handle);
		mHttp.start();
		mUdp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		Thread udp = new Thread(this::receiveUdp, "udp");
		udp.setDaemon(true);
		udp.start();
		mSsdp = new MulticastSocket(null);
		mSsdp.setReuseAddress(true);
		mSsdp.bind(new InetSocketAddress(SSDP_PORT));
		mSsdp.joinGroup(InetAddress.getByName(GROUP));
		Thread ssdp = new Thread(this::receiveSsdp, "ssdp");
		ssdp.setDaemon(true);
		ssdp.start();
		// One ssdp:alive goes out at start and is never repeated, though SSDP asks a device to
		// renew its announcement before the 1800-second max-age runs out.
		notify("ssdp:alive");
		log("STARTED api=" + mApi + " version=" + mVersion + " edition=" + mEdition + " pass=" + (mPass == null ? "none" : mPass)
				+ " location=" + location());
	}

	public void stop() {
		notify("ssdp:byebye");
		mSsdp.close();
		mUdp.close();
		mHttp.stop(0);
		log("STOPPED");
	}

	// ------------------------------------------------------------------ SSDP
	private void notify(String nts) {
		StringBuilder sb = new StringBuilder("NOTIFY * HTTP/1.1\r\nHOST: " + GROUP + ":" + SSDP_PORT + "\r\n");
		// Only the service type is announced, while UPnP has a device send each NOTIFY for its
		// root device, its uuid and its device type as well.
		sb.append("NT: ").append(SERVICE_TYPE).append("\r\nNTS: ").append(nts).append("\r\n");
		sb.append("USN: uuid:").append(mUuid).append("::").append(SERVICE_TYPE).append("\r\n");
		if (!nts.equals("ssdp:byebye")) {
			sb.append("LOCATION: ").append(location()).append("\r\nCACHE-CONTROL: max-age=1800\r\nSERVER: PcPlayer/1.0\r\n");
		}
		sb.append("\r\n");
		try (DatagramSocket s = new DatagramSocket()) {
			byte[] data = sb.toString().getBytes(StandardCharsets.US_ASCII);
			s.send(new DatagramPacket(data, data.length, InetAddress.getByName(GROUP), SSDP_PORT));
		} catch (IOException e) {
			log("NOTIFY failed: " + e);
		}
	}

	private void receiveSsdp() {
		byte[] buf = new byte[2048];
		while (!mSsdp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				mSsdp.receive(p);
				String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
				if (!msg.startsWith("M-SEARCH")) {
					continue;
				}
				String st = header(msg, "ST");
				// An ssdp:all search gets one answer, for the service type only, while SSDP has a
				// device answer it once each for the root device, its uuid, its device type and
				// every service.
				if (!SERVICE_TYPE.equals(st) && !"ssdp:all".equals(st)) {
					continue;
				}
				// The MX header is ignored and the answer goes out at once, while SSDP has a
				// device wait a random delay of up to MX seconds before it answers.
				log("M-SEARCH st=" + st + " from " + p.getPort());
				String answer = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nST: " + SERVICE_TYPE + "\r\nUSN: uuid:" + mUuid
						+ "::" + SERVICE_TYPE + "\r\nLOCATION: " + location() + "\r\nSERVER: PcPlayer/1.0\r\n\r\n";
				byte[] data = answer.getBytes(StandardCharsets.US_ASCII);
				try (DatagramSocket s = new DatagramSocket()) {
					s.send(new DatagramPacket(data, data.length, p.getAddress(), p.getPort()));
				}
			} catch (IOException e) {
				// closed
			}
		}
	}

	private static String header(String msg, String name) {
		Matcher m = Pattern.compile("(?im)^" + name + ":\\s*(.*?)\\s*$").matcher(msg);
		return m.find() ? m.group(1) : null;
	}

	// ------------------------------------------------------------------ HTTP
	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.equals("/description.xml")) {
				reply(ex, 200, description());
			} else if (mApi == 2 && path.startsWith("/agent/")) {
				api2(ex, path.substring("/agent/".length()), q, body);
			} else if (mApi == 1 && path.equals("/control")) {
				api1(ex, q);
			} else {
				log("UNKNOWN " + ex.getRequestMethod() + " " + ex.getRequestURI());
				reply(ex, 404, "");
			}
		} catch (RuntimeException e) {
			log("ERROR " + e);
			reply(ex, 500, "");
		}
	}

	private String description() {
		String controlUrl = mApi == 2 ? "/agent/" : "/control";
		// The description has no specVersion, manufacturer or modelName, which the UPnP device
		// architecture requires, so a client can read only the fields given here.
		return "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><deviceType>urn:schemas-upnp-org:device:MediaPlayer:1</deviceType>"
				+ "<friendlyName>" + mName + "</friendlyName><UDN>uuid:" + mUuid + "</UDN><serviceList><service><serviceType>" + SERVICE_TYPE
				+ "</serviceType><controlURL>" + controlUrl + "</controlURL><controlPort>" + mHttp.getAddress().getPort()
				+ "</controlPort></service></serviceList></device></root>";
	}

	private void api2(HttpExchange ex, String cmd, Map<String, String> q, String body) throws IOException {
		if (cmd.equals("get_app_list")) {
			log("GET_APP_LIST");
			reply(ex, 200, "[{\"app_version\":\"" + mVersion + "\",\"app_name\":\"Player\",\"app_id\":\"player-app\",\"app_version_type\":\""
					+ mEdition + "\",\"supported_services\":[\"RemoteControl\"]}]");
		} else if (cmd.equals("authentication")) {
			boolean ok = passOk(q.get("pass"));
			log("AUTHENTICATION pass=" + q.get("pass") + (ok ? " accepted" : " refused"));
			reply(ex, ok ? 200 : 401, "{}");
		} else if (cmd.equals("connect")) {
			if (!passOk(q.get("pass"))) {
				log("CONNECT refused");
				reply(ex, 401, "{}");
				return;
			}
			mToken = UUID.randomUUID().toString();
			log("CONNECT location=" + q.get("location"));
			readPhone(q.get("location"));
			reply(ex, 200, "{\"token\":\"" + mToken + "\",\"services\":[{\"service_id\":\"" + SERVICE_TYPE + "\",\"relative_path\":\"rc\"}]}");
		} else if (cmd.equals("disconnect")) {
			boolean ok = mToken != null && mToken.equals(q.get("token"));
			log("DISCONNECT" + (ok ? "" : " with a wrong token"));
			if (ok) {
				mToken = null;
			}
			reply(ex, ok ? 200 : 401, "{}");
		} else if (cmd.startsWith("rc/")) {
			if (mToken == null || !mToken.equals(q.get("token"))) {
				log("REFUSED " + cmd + " (token)");
				reply(ex, 401, "{}");
				return;
			}
			control(ex, cmd.substring(3), q, body);
		} else {
			log("UNKNOWN /agent/" + cmd);
			reply(ex, 404, "");
		}
	}

	private void control(HttpExchange ex, String api, Map<String, String> q, String body) throws IOException {
		String name = q.get("name"), action = q.get("action");
		if (api.equals("get_control_info")) {
			log("GET_CONTROL_INFO");
			reply(ex, 200, "{\"udp_token\":\"" + mUdpToken + "\",\"udp_port\":\"" + mUdp.getLocalPort()
					+ "\",\"supported_features\":[\"Mouse\",\"Keyboard\"]}");
			return;
		}
		if (api.equals("get_player_info")) {
			log("GET_PLAYER_INFO " + name + " " + action);
			reply(ex, 200, "{\"audioIdx\":\"" + mAudioIdx + "\",\"audioList\":[\"English\",\"Deutsch\"],\"subtitleIdx\":\"" + mSubtitleIdx
					+ "\",\"subtitleList\":[\"English\",\"Français\"]}");
			return;
		}
		if (api.equals("put_text_input")) {
			Matcher m = Pattern.compile("\"text\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
			mText = m.find() ? m.group(1) : "";
			log("TEXT " + mText);
			reply(ex, 200, "{}");
			return;
		}
		if ("SelectLanguage".equals(name)) {
			mAudioIdx = Integer.parseInt(action);
		} else if ("SelectSubtitle".equals(name)) {
			mSubtitleIdx = Integer.parseInt(action);
		}
		log("COMMAND " + api + " " + name + (action == null ? "" : " " + action));
		reply(ex, 200, "{}");
	}

	private void api1(HttpExchange ex, Map<String, String> q) throws IOException {
		if ("GetApplication".equals(q.get("query"))) {
			log("GET_APPLICATION");
			reply(ex, 200, "{\"SupportedAPPList\":[{\"UDP\":\"" + mUdp.getLocalPort()
					+ "\",\"APPID\":\"Media2PC\",\"Modules\":[\"Movie\",\"Video\",\"Photo\",\"Music\",\"Device\"],\"SupportedFeatures\":[\"RemoteControl\"]}]}");
			return;
		}
		String cmd = q.get("cmd");
		if (!passOk(q.get("passKey"))) {
			log("REFUSED " + cmd + " passKey=" + q.get("passKey"));
			reply(ex, 401, "");
			return;
		}
		if ("StartServer".equals(cmd)) {
			log("START_SERVER location=" + q.get("LOCATION"));
			readPhone(q.get("LOCATION"));
		} else {
			log("COMMAND " + cmd + (q.containsKey("Tab") ? " " + q.get("Tab") : "") + " target=" + q.get("Target"));
		}
		reply(ex, 200, "");
	}

	private boolean passOk(String pass) {
		return mPass == null || mPass.equals(pass);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw != null) {
			for (String part : raw.split("&")) {
				int eq = part.indexOf('=');
				String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
				q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", body.startsWith("<?xml") ? "text/xml; charset=utf-8" : "application/json");
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	/** reads the phone's description at the location it handed over, as a PC does before it browses */
	private void readPhone(String location) {
		Thread reader = new Thread(() -> {
			try (InputStream in = new URL(location).openStream()) {
				Matcher m = Pattern.compile("<friendlyName>(.*?)</friendlyName>").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				log(m.find() ? "PHONE " + m.group(1) : "PHONE description without a friendlyName");
			} catch (IOException e) {
				log("PHONE description unreadable: " + e);
			}
		}, "phone");
		reader.setDaemon(true);
		reader.start();
	}

	// ------------------------------------------------------------------ UDP
	private void receiveUdp() {
		byte[] buf = new byte[512];
		while (!mUdp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				mUdp.receive(p);
				log(decode(p.getData(), p.getLength()));
			} catch (IOException e) {
				// closed
			}
		}
	}

	private static int le(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	String decode(byte[] b, int len) {
		if (len != 36 || b[0] != 'K' || b[1] != 'M' || ((b[2] & 0xff) | (b[3] & 0xff) << 8) != 32) {
			return "UDP bad packet of " + len + " bytes";
		}
		for (int k = 0; k < 4; k++) {
			byte x = 0;
			for (int i = k; i < 32; i += 4) {
				x ^= b[i];
			}
			if (b[32 + k] != x) {
				return "UDP bad checksum";
			}
		}
		// the token field is not checked: the app sends 0 there and never reads udp_token
		int type = le(b, 8);
		if (type == 1) {
			int vk = (b[12] & 0xff) | (b[13] & 0xff) << 8;
			return "KEY vk=" + vk + " flags=" + le(b, 16);
		}
		int dx = le(b, 12), dy = le(b, 16), wheel = le(b, 20), flags = le(b, 24);
		StringBuilder sb = new StringBuilder("MOUSE");
		if ((flags & 0x0002) != 0) sb.append(" left-down");
		if ((flags & 0x0004) != 0) sb.append(" left-up");
		if ((flags & 0x0008) != 0) sb.append(" right-down");
		if ((flags & 0x0010) != 0) sb.append(" right-up");
		if ((flags & 0x0800) != 0) sb.append(" wheel ").append(wheel);
		if ((flags & 0x0001) != 0 && (flags & ~0x0001) == 0) sb.append(" move ").append(dx).append(' ').append(dy);
		return sb.toString();
	}
}
