/*
 * Stand-in for the online library that BookDownloadActivity downloads from, whose real host can't
 * be had here. It serves the files of one folder: GET /books/<category>/<book>.<ext> (the path
 * URL-encoded in cp1256, as the app sends it) and /books/list/shamela.zip, each with its
 * Content-Length, 404 for a file it lacks; /forum/report_err.jsp?bookname=... records the reported
 * name. The app reaches it through the JVM's proxy setting, http.proxyHost=127.0.0.1 and
 * http.proxyPort=<port>, which sends it proxy-form requests.
 *
 * Start: java stubs/libraryhost/LibraryServer.java <folder> [port]
 */
package libraryhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LibraryServer {

	/** The book names reported through report_err.jsp, in order. */
	public static final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/books/", exchange -> {
			String path = exchange.getRequestURI().getRawPath().substring("/books/".length());
			File file = new File(folder, URLDecoder.decode(path, "windows-1256"));
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				} catch (IOException e) {
					// the app reads only the length of some answers and then hangs up
				}
			}
			exchange.close();
		});
		server.createContext("/forum/report_err.jsp", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			String name = URLDecoder.decode(query.substring(query.indexOf('=') + 1), "windows-1256");
			reports.add(name);
			System.out.println("reported: " + name);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("library stand-in serving " + args[0] + " on 127.0.0.1:"
				+ server.getAddress().getPort());
	}
}
