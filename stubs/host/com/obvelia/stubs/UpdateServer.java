/*
 * Stand-in for the app's update server: serves a folder (stubs/update: X-Scooter.json and an
 * APK-sized file) over HTTP with the JDK's server on port 80 of this machine. The app's URL host,
 * update.example, points here through the JVM setting -Djdk.net.hosts.file=stubs/hosts.
 */
package com.obvelia.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateServer implements Closeable {
	public static final Path FOLDER = Paths.get("stubs/update").toAbsolutePath();

	private final HttpServer server;

	public UpdateServer(Path folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			if (file.startsWith(folder) && Files.isRegularFile(file)) {
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
