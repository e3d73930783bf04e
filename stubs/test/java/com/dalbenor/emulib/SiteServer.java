// Stand-in for the archive site: serves the files of a folder over HTTP on this machine, at the port
// of the emulib.site address. The path, with its query when there is one, names the file, so that
// "infoseekid.cgi?id=7" is a file of its own.
package com.dalbenor.emulib;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class SiteServer
{
	public static HttpServer start(final File folder) throws IOException {
		int port = URI.create(System.getProperty("emulib.site")).getPort();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				URI uri = exchange.getRequestURI();
				File file = new File(folder, uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));
				byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
				exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
				if(body != null) exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		return server;
	}
}
