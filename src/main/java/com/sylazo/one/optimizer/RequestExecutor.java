/*
 * Sends one HTTP request per execute call through HttpURLConnection, taking params and headers
 * from the helper. The whole body is read, for error statuses too, decoded as UTF-8 and handed
 * over with the response headers. The single instance has no fields of its own, so each call
 * depends only on its arguments.
 */
package com.sylazo.one.optimizer;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the requests of RequestHelper on a background thread and reports back on the UI thread of
 * the helper's activity: onResponseWithData when a response arrives, onResponse with the error
 * message when none does.
 */
public class RequestExecutor {
	
	private static RequestExecutor instance;
	
	/**
	 * Created on first use under the class lock, so threads calling together get the same object.
	 */
	public static synchronized RequestExecutor getInstance() {
		if (instance == null) {
			instance = new RequestExecutor();
		}
		return instance;
	}
	
	public void execute(final RequestHelper helper, final String method, final String url, final String tag, final RequestHelper.RequestCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Params go in the query of a GET and in a form body otherwise.
					StringBuilder query = new StringBuilder();
					for (Map.Entry<String, Object> param : helper.getParams().entrySet()) {
						// Keys and values are URL-encoded as UTF-8 in the map's iteration order; a
						// null value becomes the text "null". Example: q="a b" and n=2 give
						// q=a+b&n=2.
						query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
					}
					boolean isGet = method.equals("GET");
					String fullUrl = (isGet && query.length() > 0) ? url.concat(url.contains("?") ? "&" : "?").concat(query.toString()) : url;
					HttpURLConnection connection = (HttpURLConnection) new URL(fullUrl).openConnection();
					connection.setRequestMethod(method);
					for (Map.Entry<String, Object> header : helper.getHeaders().entrySet()) {
						connection.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
					}
					// Any method other than GET sends its params as a form body; without params no
					// body is written.
					if (!isGet && query.length() > 0) {
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = connection.getOutputStream();
						out.write(query.toString().getBytes("UTF-8"));
						out.close();
					}
					// Status 400 and above is read from the error stream, so the callback gets the
					// server's body instead of an exception; that stream can be null when there is
					// no body, hence the check.
					InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					if (in != null) {
						byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) != -1; ) {
							body.write(buffer, 0, n);
						}
						in.close();
					}
					final HashMap<String, Object> responseHeaders = new HashMap<String, Object>();
					for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
						// The status line comes under a null key and is skipped; a header sent
						// more than once is joined with ", ".
						if (header.getKey() != null) {
							responseHeaders.put(header.getKey(), TextUtils.join(", ", header.getValue()));
						}
					}
					connection.disconnect();
					final String response = body.toString("UTF-8");
					helper.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponseWithData(tag, response, responseHeaders);
						}
					});
				} catch (final Exception e) {
					helper.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Any failure while building, sending or reading reports only the
							// exception's message, which can be null.
							callback.onResponse(tag, e.getMessage());
						}
					});
				}
			}
		}).start();
	}
}
