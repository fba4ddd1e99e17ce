// Stand-in for the app's outside server (QuickService at appserver.url) and the SMS gateway behind it:
// a small working replacement on the JDK's HttpServer, state in memory (ServerState), seeded from seed.txt.
// Run alone: java cy0j.ce.ceclient.stubserver.AppServer [port]   (default 18080; seed file by -Dappserver.seed)
package cy0j.ce.ceclient.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class AppServer implements HttpHandler {

	private static final String PREFIX = "/QuickService/";
	private static final String JSON_TYPE = "application/json;charset=UTF-8";
	private static final Map<Integer, AppServer> RUNNING = new HashMap<Integer, AppServer>();

	private final int port;
	private final ServerState state;
	private final HttpServer server;
	private final ExecutorService executor;

	private AppServer(int port) throws IOException {
		this.port = port;
		this.state = new ServerState(readSeed());
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		this.executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "AppServer-" + port);
			t.setDaemon(true);
			return t;
		});
		server.createContext("/", this);
		server.setExecutor(executor);
		server.start();
	}

	/** Starts the stand-in on 127.0.0.1:port, or returns the one this JVM already runs there. */
	public static synchronized AppServer start(int port) {
		AppServer s = RUNNING.get(port);
		if (s == null) {
			try {
				s = new AppServer(port);
			} catch (IOException e) {
				throw new UncheckedIOException("AppServer cannot start on port " + port, e);
			}
			RUNNING.put(port, s);
		}
		return s;
	}

	public void stop() {
		synchronized (AppServer.class) {
			RUNNING.remove(port);
		}
		server.stop(0);
		executor.shutdownNow();
	}

	/** The SMS code last "sent" to a mobile number and not yet used, as the user would read it on the phone; null if none. */
	public static synchronized String getLastSmsCode(String mobile) {
		for (AppServer s : RUNNING.values()) {
			String code = s.state.lastSmsCode(mobile);
			if (code != null) return code;
		}
		return null;
	}

	/** The last feedback received, as the operators would read it; null if none. */
	public Map<String, Object> getLastFeedback() {
		return state.lastAdvice();
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		start(port);
		System.out.println("AppServer listening on http://127.0.0.1:" + port);
	}

	private static List<String> readSeed() throws IOException {
		Path path = Paths.get(System.getProperty("appserver.seed", "stubs/cy0j/ce/ceclient/stubserver/seed.txt"));
		if (Files.exists(path)) return Files.readAllLines(path, StandardCharsets.UTF_8);
		try (InputStream in = AppServer.class.getResourceAsStream("seed.txt")) {
			if (in == null) throw new FileNotFoundException("seed data not found: " + path.toAbsolutePath());
			return Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n"));
		}
	}

	// ---- HTTP ----

	@Override
	public void handle(HttpExchange ex) {
		try {
			dispatch(ex);
		} catch (Throwable t) { // an exception must not escape to the server's threads
			t.printStackTrace();
			try {
				send(ex, 500, JSON_TYPE, error("server_error", "服务器内部错误：" + t));
			} catch (Throwable ignored) {
				// the answer may already have been started
			}
		} finally {
			ex.close();
		}
	}

	private void dispatch(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> params = new LinkedHashMap<String, String>();
		parseForm(ex.getRequestURI().getRawQuery(), params);
		String method = params.get("method");
		String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		byte[] body = ex.getRequestBody().readAllBytes();
		if (!path.startsWith(PREFIX) || method == null) {
			send(ex, 404, JSON_TYPE, error("not_found", "无此服务：" + path));
			return;
		}
		String route = path.substring(PREFIX.length()) + "?" + method;
		if (route.equals("file/resources/file.do?thumb")) {
			byte[] img = state.image(params.get("id"));
			if (img == null) {
				send(ex, 404, "text/plain;charset=UTF-8", "no such image".getBytes(StandardCharsets.UTF_8));
			} else {
				boolean png = img.length > 3 && img[1] == 'P' && img[2] == 'N' && img[3] == 'G';
				send(ex, 200, png ? "image/png" : "image/jpeg", img);
			}
			return;
		}
		if (route.equals("platform/client/version.do?downloadNew")) {
			ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=CEClient.apk");
			send(ex, 200, "application/vnd.android.package-archive", state.packageFile());
			return;
		}
		if (route.equals("file/resources/file.do?upload")) {
			byte[] file = multipartFile(contentType, body);
			if (file == null || file.length == 0) {
				send(ex, 200, JSON_TYPE, error("param_error", "没有收到上传的文件"));
			} else {
				send(ex, 200, JSON_TYPE, success(ServerState.map("resourceId", state.storeImage(file))));
			}
			return;
		}
		if (!contentType.startsWith("multipart/")) parseForm(new String(body, StandardCharsets.UTF_8), params);
		try {
			send(ex, 200, JSON_TYPE, success(state.call(route, params, sessionId(ex))));
		} catch (ServerState.ApiError e) {
			send(ex, "unknown_method".equals(e.code) ? 404 : 200, JSON_TYPE, error(e.code, e.getMessage()));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static byte[] success(Map<String, Object> data) {
		return json(ServerState.map("success", true, "data", data)).getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] error(String code, String message) {
		return json(ServerState.map("success", false, "errorCode", code, "errorMessage", message))
				.getBytes(StandardCharsets.UTF_8);
	}

	private static String sessionId(HttpExchange ex) {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies == null) return null;
		for (String header : cookies) {
			for (String c : header.split(";")) {
				String[] kv = c.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("JSESSIONID")) return kv[1].trim();
			}
		}
		return null;
	}

	private static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** The bytes of the multipart part named "file", or null. */
	private static byte[] multipartFile(String contentType, byte[] body) {
		int b = contentType.indexOf("boundary=");
		if (b < 0) return null;
		String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delim, 0);
		while (at >= 0) {
			int headStart = at + delim.length + 2;
			int headEnd = indexOf(body, crlf2, headStart);
			if (headEnd < 0) return null;
			int next = indexOf(body, delim, headEnd + 4);
			if (next < 0) return null;
			String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
			if (head.matches("(?is).*content-disposition:[^\\r\\n]*;\\s*name=\"?file\"?(;|\\s|$).*")) {
				return Arrays.copyOfRange(body, headEnd + 4, next - 2); // the part ends with CRLF
			}
			at = next;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	// ---- JSON ----

	static String json(Object v) {
		StringBuilder sb = new StringBuilder();
		writeJson(sb, v);
		return sb.toString();
	}

	private static void writeJson(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof BigDecimal) {
			sb.append(((BigDecimal) v).toPlainString());
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) sb.append(',');
				first = false;
				writeJson(sb, String.valueOf(e.getKey()));
				sb.append(':');
				writeJson(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			for (int i = 0; i < ((List<?>) v).size(); i++) {
				if (i > 0) sb.append(',');
				writeJson(sb, ((List<?>) v).get(i));
			}
			sb.append(']');
		} else {
			String s = v.toString();
			sb.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c == '\n') sb.append("\\n");
				else if (c == '\r') sb.append("\\r");
				else if (c == '\t') sb.append("\\t");
				else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			sb.append('"');
		}
	}

	/** Parses JSON text into Map / List / String / BigDecimal / Boolean / null (for the order's products). */
	static Object parseJson(String text) {
		int[] pos = { 0 };
		Object v = parseValue(text, pos);
		skipSpace(text, pos);
		if (pos[0] != text.length()) throw new IllegalArgumentException("trailing text at " + pos[0]);
		return v;
	}

	private static void skipSpace(String s, int[] pos) {
		while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
	}

	private static Object parseValue(String s, int[] pos) {
		skipSpace(s, pos);
		char c = s.charAt(pos[0]);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			pos[0]++;
			skipSpace(s, pos);
			if (s.charAt(pos[0]) == '}') { pos[0]++; return m; }
			while (true) {
				skipSpace(s, pos);
				String key = (String) parseValue(s, pos);
				skipSpace(s, pos);
				expect(s, pos, ':');
				m.put(key, parseValue(s, pos));
				skipSpace(s, pos);
				if (s.charAt(pos[0]++) == '}') return m;
				if (s.charAt(pos[0] - 1) != ',') throw new IllegalArgumentException("',' expected at " + pos[0]);
			}
		} else if (c == '[') {
			List<Object> list = new ArrayList<Object>();
			pos[0]++;
			skipSpace(s, pos);
			if (s.charAt(pos[0]) == ']') { pos[0]++; return list; }
			while (true) {
				list.add(parseValue(s, pos));
				skipSpace(s, pos);
				if (s.charAt(pos[0]++) == ']') return list;
				if (s.charAt(pos[0] - 1) != ',') throw new IllegalArgumentException("',' expected at " + pos[0]);
			}
		} else if (c == '"') {
			StringBuilder sb = new StringBuilder();
			pos[0]++;
			while (true) {
				char ch = s.charAt(pos[0]++);
				if (ch == '"') return sb.toString();
				if (ch != '\\') { sb.append(ch); continue; }
				char e = s.charAt(pos[0]++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u': sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16)); pos[0] += 4; break;
				default: sb.append(e);
				}
			}
		} else if (s.startsWith("true", pos[0])) {
			pos[0] += 4;
			return Boolean.TRUE;
		} else if (s.startsWith("false", pos[0])) {
			pos[0] += 5;
			return Boolean.FALSE;
		} else if (s.startsWith("null", pos[0])) {
			pos[0] += 4;
			return null;
		}
		int start = pos[0];
		while (pos[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos[0])) >= 0) pos[0]++;
		return new BigDecimal(s.substring(start, pos[0]));
	}

	private static void expect(String s, int[] pos, char c) {
		if (s.charAt(pos[0]++) != c) throw new IllegalArgumentException("'" + c + "' expected at " + pos[0]);
	}

	// ---- pictures ----

	/** A 96×96 PNG of one colour, the colour taken from the picture id. */
	static byte[] solidPng(String id) {
		int size = 96, rgb = (id.hashCode() & 0x7f7f7f) + 0x404040; // keeps it light enough
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				for (int y = 0; y < size; y++) {
					z.write(0); // filter: none
					for (int x = 0; x < size; x++) {
						z.write(rgb >> 16);
						z.write(rgb >> 8);
						z.write(rgb);
					}
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			byte[] ihdr = { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 }; // 8-bit RGB
			chunk(png, "IHDR", ihdr);
			chunk(png, "IDAT", raw.toByteArray());
			chunk(png, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		writeInt(out, data.length);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}
}
