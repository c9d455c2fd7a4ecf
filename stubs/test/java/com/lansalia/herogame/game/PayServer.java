// Stand-in for the game's pay server (not part of this project): /generate issues invoices and
// /verify checks Google Play purchases against them. The tests and the example start it on
// 127.0.0.1 at a free port.
package com.lansalia.herogame.game;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class PayServer {
	private final HttpServer server;
	/** Each invoice issued, with its product. */
	private final Map<String, String> invoices = new ConcurrentHashMap<>();
	private final Set<String> verified = ConcurrentHashMap.newKeySet();
	private final AtomicInteger lastInvoice = new AtomicInteger();

	public PayServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/generate", exchange -> {
			Map<String, String> form = form(exchange);
			for (String key : new String[] {"clientId", "func", "product"}) {
				if (form.get(key) == null || form.get(key).isEmpty()) {
					answer(exchange, 400, "{\"reason\":\"Missing " + key + "\"}");
					return;
				}
			}
			if (!"google".equals(form.get("func"))) {
				answer(exchange, 400, "{\"reason\":\"Unknown func\"}");
				return;
			}
			String invoice = "INV" + lastInvoice.incrementAndGet();
			invoices.put(invoice, form.get("product"));
			answer(exchange, 200, "{\"invoice\":\"" + invoice + "\",\"product\":\"" + form.get("product") + "\"}");
		});
		server.createContext("/verify", exchange -> {
			Map<String, String> form = form(exchange);
			String invoice = String.valueOf(form.get("invoice"));
			String productId;
			try {
				productId = new JSONObject(String.valueOf(form.get("response"))).optString("productId");
			} catch (JSONException e) {
				productId = null;
			}
			boolean success = productId != null && productId.equals(invoices.get(invoice)) && verified.add(invoice);
			answer(exchange, 200, success ? "success" : "fail");
		});
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0)
				form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
