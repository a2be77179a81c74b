/*
 * Stand-in for the app's update server (its version check and its downloads), for runs and tests
 * on this machine. It listens on loopback and serves a folder of release files named
 * <app_id>-<versionCode>.apk:
 *   POST any path with {"app_id": "..."}: {"value":"20000","appVersion":<highest versionCode>,
 *     "appUrl":"<that file's URL here>"}, or {"value":"10001"} when the folder has no release
 *     for that app_id;
 *   GET /<file>: the file itself.
 * Run: java stubs/updateserver/UpdateServer.java <release folder> [port]
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
	private final File folder;
	private final HttpServer server;

	public UpdateServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address that the app's "versionUrl" setting takes. */
	public String versionUrl() {
		return base() + "/api/app/getversion/";
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		if ("POST".equals(exchange.getRequestMethod())) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("\"app_id\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
			String appId = m.find() ? m.group(1) : "";
			String answer = "{\"value\":\"10001\"}";
			int best = -1;
			File[] files = appId.isEmpty() ? null : folder.listFiles();
			Pattern release = Pattern.compile(Pattern.quote(appId) + "-(\\d+)\\.apk");
			for (File f : files == null ? new File[0] : files) {
				Matcher v = release.matcher(f.getName());
				if (v.matches() && Integer.parseInt(v.group(1)) > best) {
					best = Integer.parseInt(v.group(1));
					answer = "{\"value\":\"20000\",\"appVersion\":" + best + ",\"appUrl\":\"" + base() + "/"
							+ f.getName() + "\"}";
				}
			}
			send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
			return;
		}
		File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
		if ("GET".equals(exchange.getRequestMethod()) && file.isFile()
				&& file.getParentFile().equals(folder)) {
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		UpdateServer server = new UpdateServer(new File(args[0]).getAbsoluteFile(),
				args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Update server at " + server.versionUrl() + " over " + args[0]);
	}
}
