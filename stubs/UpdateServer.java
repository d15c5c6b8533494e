// Stand-in for the update web server, which is not available: it serves the folder ROOT as the updater reads it.
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

public class UpdateServer {

	// Starts the server on 127.0.0.1 (port 0 = a free one); every answer is computed from root at each request.
	public static HttpServer start(int port, File root) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath().substring(1);
			File file = new File(root, path);
			byte[] body = null;
			if (path.equals("status/")) {
				File maintenance = new File(root, "maintenance.txt");
				body = (maintenance.exists()
						? "{\"active\": true, \"message\": " + quote(new String(Files.readAllBytes(maintenance.toPath()), StandardCharsets.UTF_8)) + "}"
						: "{\"active\": false, \"message\": \"\"}").getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("ignore/")) {
				File ignore = new File(root, "ignore.txt");
				List<String> lines = ignore.exists() ? Files.readAllLines(ignore.toPath()) : Collections.emptyList();
				body = ("{\"ignore\": [" + lines.stream().map(UpdateServer::quote).collect(Collectors.joining(", ")) + "]}")
						.getBytes(StandardCharsets.UTF_8);
			} else if (path.endsWith("/") && file.isDirectory()) {
				body = list(file.toPath()).getBytes(StandardCharsets.UTF_8);
			} else if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			}
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				if (body != null)
					os.write(body);
			}
		});
		server.start();
		return server;
	}

	// {"files": [{"path", "size", "sha1"}, ...]} for every regular file under folder
	private static String list(Path folder) throws IOException {
		try (Stream<Path> walk = Files.walk(folder)) {
			return "{\"files\": [" + walk.filter(Files::isRegularFile).map(p -> {
				try {
					byte[] data = Files.readAllBytes(p);
					String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)));
					return "{\"path\": " + quote(folder.relativize(p).toString().replace(File.separatorChar, '/'))
							+ ", \"size\": " + data.length + ", \"sha1\": \"" + sha1 + "\"}";
				} catch (IOException | NoSuchAlgorithmException e) {
					throw new RuntimeException(e);
				}
			}).collect(Collectors.joining(", ")) + "]}";
		}
	}

	private static String quote(String text) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : text.toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return sb.append('"').toString();
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Update server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + args[1]);
	}
}
