/*
 * Wraps the JDK's built-in HttpServer on the loopback address, started as soon as it is built, so
 * tests register paths and build URLs for it.
 */
package com.dalvitix.dev28.hymnplayer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** An HTTP server on 127.0.0.1 for the download tests. */
class LocalServer {
	private final HttpServer server;

	LocalServer() throws IOException {
		// Port 0 lets the system pick a free port; url reads it back, so tests never fix one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	/** Serves body at path with the given content type and status. */
	LocalServer serve(String path, final int status, final String contentType, final byte[] body) {
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getResponseHeaders().set("Content-Type", contentType);
				// The body length is sent as the content length; the JDK server reads 0 as unknown
				// length and sends an empty body chunked.
				exchange.sendResponseHeaders(status, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		return this;
	}

	LocalServer handle(String path, HttpHandler handler) {
		server.createContext(path, handler);
		return this;
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void stop() {
		// A delay of 0 stops at once without waiting for open exchanges.
		server.stop(0);
	}
}
