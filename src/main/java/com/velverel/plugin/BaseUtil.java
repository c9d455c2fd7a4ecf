/*
 * Gives the plugins two shared helpers. RequestListItem records one command and sends its result
 * to the game through PluginUtils.onPluginResultAsync under that command's own request code.
 * HttpRequestTask posts a form to a URL: it gathers its fields through setGenerateParams and
 * setParams, then execute sends them from a new thread and hands the outcome to the TaskCallback
 * on the main looper.
 */
package com.velverel.plugin;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * What the plugins share: queued request items and HTTP requests to the game's servers.
 */
public class BaseUtil {
	public interface TaskCallback {
		/**
		 * Runs on the main thread: result true with the body for HTTP 200, else false with the
		 * reason.
		 */
		void onTaskCallback(boolean result, String info);
	}

	/**
	 * One command of the game, or work of the plugin's own (request code below 0, no answer sent).
	 */
	public static class RequestListItem {
		private int requestCode;
		private int func;
		private Object pluginParam;
		private JSONObject params;

		public RequestListItem(int requestCode, int func, Object pluginParam, JSONObject params) {
			this.requestCode = requestCode;
			this.func = func;
			this.pluginParam = pluginParam;
			this.params = params;
		}

		public int getRequestCode() {
			return requestCode;
		}

		public int getFunc() {
			return func;
		}

		public Object getPluginParam() {
			return pluginParam;
		}

		public JSONObject getParams() {
			return params;
		}

		/**
		 * The answer carries this item's request code, so the game can match it to the command it
		 * sent.
		 */
		public void result(int code, String info) {
			PluginUtils.onPluginResultAsync(requestCode, code, info);
		}
	}

	/**
	 * A form-encoded HTTP POST, sent off the main thread.
	 */
	public static class HttpRequestTask {
		private String url;
		private TaskCallback callback;
		/**
		 * Form fields by name. A later put for the same name replaces the earlier value, and
		 * HashMap iteration decides the order of the fields in the body.
		 */
		private Map<String, String> params = new HashMap<String, String>();

		public HttpRequestTask(String url, TaskCallback callback) {
			this.url = url;
			this.callback = callback;
		}

		/**
		 * Puts clientId and func first and then each key of params as its optString text, so a
		 * params key named clientId or func replaces them. For example, clientId 7, func "google"
		 * and {"product":"gem1"} give three fields.
		 */
		public void setGenerateParams(int clientId, String func, JSONObject params) {
			this.params.put("clientId", String.valueOf(clientId));
			this.params.put("func", func);
			if (params != null) {
				Iterator<String> keys = params.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					this.params.put(key, params.optString(key));
				}
			}
		}

		public void setParams(Map<String, String> params) {
			this.params.putAll(params);
		}

		/**
		 * Each call starts its own thread and sends the request again. After either a response or
		 * an IOException, the callback is posted to the main looper once.
		 */
		public void execute() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean result = false;
					String info;
					try {
						HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						try (OutputStream out = connection.getOutputStream()) {
							out.write(formBody().getBytes("UTF-8"));
						}
						int status = connection.getResponseCode();
						// Only status 200 counts as success. Any other status reads the error
						// stream, and when that stream is null the info is "HTTP " plus the
						// status, for example "HTTP 404".
						boolean ok = status == HttpURLConnection.HTTP_OK;
						InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
						info = in == null ? "HTTP " + status : read(in);
						result = ok;
					} catch (IOException e) {
						// The reason handed to the callback is the exception's toString text, and
						// result stays false.
						info = e.toString();
					}
					final boolean finalResult = result;
					final String finalInfo = info;
					// Posting to the main looper means the callback never runs on this worker
					// thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							callback.onTaskCallback(finalResult, finalInfo);
						}
					});
				}
			}).start();
		}

		/**
		 * URL-encodes each name and value as UTF-8 and joins the pairs with '&', so func "a b"
		 * becomes func=a+b. An empty map gives an empty body.
		 */
		private String formBody() throws IOException {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (body.length() > 0)
					body.append('&');
				body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}
			return body.toString();
		}

		private static String read(InputStream in) throws IOException {
			// The try closes the stream handed in, whether reading ends normally or throws.
			try (InputStream stream = in) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Loops until read signals end of stream. The body is decoded only once it is
				// complete, so a multi-byte UTF-8 character split across two 4096-byte reads stays
				// whole.
				for (int count; (count = stream.read(buffer)) > 0; )
					bytes.write(buffer, 0, count);
				return bytes.toString("UTF-8");
			}
		}
	}
}
