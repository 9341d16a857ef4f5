package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in for the library web service (stubs/server): an HTTPS server (the JDK's com.sun.net.httpserver)
 * on 127.0.0.1:8443 for the app's hosts mobile.library.example and mobile.suwonlib.go.kr, which stubs/hosts
 * points here (-Djdk.net.hosts.file); its key is stubs/server/stubserver.p12, also the client's trust store.
 * It serves requestService.jsp under /LibraryWebService, /LibWebService and /SuwonWebService (answered by
 * Services from stubs/server/library-data.json), the version notice .../notice/html/*versionInfo.jsp, the
 * pages (/page/NAME) and images (/image/cover, /image/banner) whose URLs it hands out, and /stubserver/reset,
 * which reloads the data file. Paths are relative to the project's root.
 * Alone: mvn -q test-compile && java -cp target/test-classes stubserver.LibraryServer
 * In tests: LibraryServer.ensureStarted() (once per JVM) and LibraryServer.reset(). -Dstubserver.bind picks another
 * loopback address (with a hosts file pointing there) so that several checkouts can test at once.
 */
public final class LibraryServer {
	public static final int PORT = 8443;
	private static final String[] ROOTS = {"/LibraryWebService", "/LibWebService", "/SuwonWebService"};
	private static volatile Services services;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Library web service stand-in on https://127.0.0.1:" + PORT);
	}

	/** Starts the server unless this JVM already has one (the flag is a system property, shared by class loaders). */
	public static synchronized void ensureStarted() {
		if (System.getProperty("stubserver.running") != null) return;
		try {
			start();
		} catch (BindException e) {
			System.out.println("stubserver: port " + PORT + " is taken; using the server already there");
		} catch (Exception e) {
			throw new IllegalStateException("stubserver did not start", e);
		}
		System.setProperty("stubserver.running", "true");
	}

	/** Puts the data back as the data file has it (through HTTP, so any class loader reaches the running server). */
	public static void reset() throws IOException {
		new URL("https://mobile.library.example:" + PORT + "/stubserver/reset").openStream().close();
	}

	static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		services = load();
		char[] pw = System.getProperty("stubserver.keystorePassword", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore", "stubs/server/stubserver.p12"))) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(System.getProperty("stubserver.bind", "127.0.0.1"), PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", LibraryServer::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	private static Services load() throws IOException {
		String file = System.getProperty("stubserver.data", "stubs/server/library-data.json");
		return new Services(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), root = null;
		for (String r : ROOTS) if (path.startsWith(r + "/")) root = r;
		String host = ex.getRequestHeaders().getFirst("Host");
		String origin = "https://" + (host == null ? "mobile.library.example:" + PORT : host) + root;
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		Map<String, Object> data = services.data();
		try {
			if (path.equals("/stubserver/reset")) {
				services = load();
				send(ex, 200, "text/plain", "reset");
			} else if (root == null) {
				send(ex, 404, "text/plain", "not found");
			} else if (path.equals(root + "/request/requestService.jsp")) {
				Object answer;
				try {
					answer = services.answer(q, origin);
				} catch (RuntimeException e) { // e.g. a page number that is not a number
					answer = Services.fail("잘못된 요청입니다.");
				}
				if (answer == null) send(ex, 503, "text/plain", "service unavailable");
				else send(ex, 200, "application/json; charset=UTF-8", Json.write(answer));
			} else if (path.startsWith(root + "/notice/html/") && path.endsWith("versionInfo.jsp")) {
				send(ex, 200, "application/json; charset=UTF-8", Json.write(data.get("versionNotice"))); // flat, no envelope
			} else if (path.equals(root + "/image/cover") || path.equals(root + "/image/banner")) {
				byte[] png = png(q.getOrDefault("book", q.getOrDefault("no", "")), path.endsWith("banner") ? 600 : 120, path.endsWith("banner") ? 200 : 170);
				ex.getResponseHeaders().set("Content-Type", "image/png");
				ex.sendResponseHeaders(200, png.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(png);
				}
			} else if (path.startsWith(root + "/page/") && Services.map(data.get("pages")).containsKey(path.substring(root.length() + 6))) {
				send(ex, 200, "text/html; charset=UTF-8", Services.s(Services.map(data.get("pages")), path.substring(root.length() + 6)));
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} finally {
			ex.close();
		}
	}

	/** The query's parameters, URL-decoded as a servlet would ('+' becomes ' '). */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				v = URLDecoder.decode(v, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) { // a stray '%': kept as sent
			}
			q.put(k, v);
		}
		return q;
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A cover or banner picture: a colour taken from the seed, with a light band. */
	private static byte[] png(String seed, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((seed.hashCode() & 0xff) / 255f, 0.5f, 0.8f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.fillRect(w / 10, h / 3, w * 8 / 10, h / 6);
		return encode(img);
	}

	/** Base64 of a PNG of the card number as bars: the barcode alone, or the whole card (barcode on a coloured card). */
	static String base64Png(String cardNo, boolean wholeCard) {
		int barsWidth = 12 + cardNo.length() * 26, w = wholeCard ? barsWidth + 60 : barsWidth, h = wholeCard ? 220 : 80;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(wholeCard ? new Color(0x2e7d32) : Color.WHITE);
		g.fillRect(0, 0, w, h);
		int x = wholeCard ? 30 : 0, y = wholeCard ? 120 : 0;
		g.setColor(Color.WHITE);
		g.fillRect(x, y, barsWidth, 80);
		g.setColor(Color.BLACK);
		x += 6;
		for (char ch : cardNo.toCharArray()) { // each digit as four bars, wide for a 1 bit, narrow for a 0 bit
			for (int bit = 3; bit >= 0; bit--) {
				int bw = ((ch - '0') >> bit & 1) == 1 ? 4 : 2;
				g.fillRect(x, y + 8, bw, 64);
				x += bw + 2;
			}
			x += 10 - 2 * Integer.bitCount((ch - '0') & 15); // 26 pixels a digit
		}
		return Base64.getEncoder().encodeToString(encode(img));
	}

	private static byte[] encode(BufferedImage img) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
