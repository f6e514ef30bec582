package com.calnotia.modules.hessian.server;

import com.calnotia.modules.hessian.HessianInterface;
import com.caucho.hessian.server.HessianSkeleton;
import com.dortenix.bbqunhu.service.Hessian;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in server (stubs/server, no part of the app): a small working replacement for the app's
 * Hessian server, which this project does not have. It serves HessianService (in-memory data) over
 * HTTP with the JDK's HttpServer and Hessian's own HessianSkeleton at /hessian, and the files it
 * keeps (pictures, voice) at /file/. main starts it on 127.0.0.1 at Hessian.PORT, the port of the
 * app's default server URL.
 */
public class HessianServer {
	private final HttpServer http;
	private final HessianService service;
	private final List<byte[]> files = new ArrayList<byte[]>();

	/**
	 * @param port 0 picks a free port
	 * @param version the newest app version; queryVersion offers an update to older clients
	 */
	public HessianServer(int port, int version) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		service = new HessianService(this, version);
		final HessianSkeleton skeleton = new HessianSkeleton(service, HessianInterface.class);
		http.createContext("/hessian", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					synchronized (service) {
						skeleton.invoke(exchange.getRequestBody(), out);
					}
				} catch (Exception e) {
					e.printStackTrace();
					out.reset();
				}
				send(exchange, out.size() > 0 ? 200 : 500, out.toByteArray());
			}
		});
		http.createContext("/file/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// /file/<id>, with any suffix after the id (a small-image name, an extension)
				String name = exchange.getRequestURI().getPath().substring("/file/".length());
				byte[] data = getFile(name.replaceAll("^(\\d*).*", "$1"));
				if (data == null) {
					send(exchange, 404, new byte[0]);
				} else {
					// streamed, with no length (chunked)
					exchange.sendResponseHeaders(200, 0);
					exchange.getResponseBody().write(data);
					exchange.close();
				}
			}
		});
		http.start();
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	public String getUrl() {
		return getBase() + "/hessian";
	}

	private String getBase() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/**
	 * 保存文件，返回其下载地址
	 */
	synchronized String putFile(byte[] data) {
		files.add(data);
		return getBase() + "/file/" + files.size();
	}

	private synchronized byte[] getFile(String id) {
		int i = id.length() == 0 ? 0 : Integer.parseInt(id);
		return i > 0 && i <= files.size() ? files.get(i - 1) : null;
	}

	public HessianService getService() {
		return service;
	}

	public void stop() {
		http.stop(0);
	}

	/**
	 * args: [newest app version, default 100 (the version the app sends), so no update is offered]
	 */
	public static void main(String[] args) throws IOException {
		HessianServer server = new HessianServer(Hessian.PORT, args.length > 0 ? Integer.parseInt(args[0]) : 100);
		System.out.println("Hessian stand-in server: " + server.getUrl());
	}
}
