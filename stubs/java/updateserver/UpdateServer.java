// Stand-in for the game's update server (not here). It serves the files of a folder for the
// address that UpdateMain uses, GET /gameDownload/Default.aspx?typeid=..&netType=..&file=NAME,
// with their Content-Length, and answers 404 where the folder has no such file. It listens on
// 127.0.0.1:80; the tests' jdk.net.hosts.file points downloads.example there.
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class UpdateServer {

	public static HttpServer start(final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/gameDownload/Default.aspx", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(folder, fileName(exchange.getRequestURI().getQuery()));
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream body = exchange.getResponseBody()) {
					Files.copy(file.toPath(), body);
				}
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private static String fileName(String query) {
		for (String pair : String.valueOf(query).split("&")) {
			if (pair.startsWith("file=")) {
				return pair.substring("file=".length());
			}
		}
		return "";
	}
}
