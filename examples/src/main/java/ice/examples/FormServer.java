/*
 * Runs a JDK HttpServer on the loopback address with one handler for "/". The handler takes the
 * fields of a GET query or a POST body, prints each decoded field and answers with an HTML list of
 * them.
 */
package ice.examples;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * The server the form of examples/html/index.html posts to: listens on 127.0.0.1 (port 8765 or
 * the argument), prints each request's fields and answers with a page that lists them.
 */
public class FormServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			// For POST the raw body replaces the URL query. It is read as ISO-8859-1 so each byte
			// maps to one char and the percent escapes reach the decoder unchanged.
			if (exchange.getRequestMethod().equals("POST"))
				query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			StringBuilder page = new StringBuilder("<html><body><h1>Fields received</h1><ul>");
			// Splitting before decoding keeps an encoded %26 inside its field, and no query gives
			// an empty list. For example, a=1&b=x%26y prints a=1 and b=x&y.
			for (String field : query == null ? new String[0] : query.split("&")) {
				String text = URLDecoder.decode(field, StandardCharsets.UTF_8);
				System.out.println(text);
				// & is escaped before < so that the & of &lt; is not escaped a second time.
				page.append("<li>").append(text.replace("&", "&amp;").replace("<", "&lt;")).append("</li>");
			}
			byte[] body = page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("listening on 127.0.0.1:" + port);
	}
}
