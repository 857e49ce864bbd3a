/*
 * Bundles an Activity with mutable parameter and header maps, and forwards each request call,
 * together with itself, to the shared RequestExecutor instance.
 */
package com.sylazo.one.optimizer;

import android.app.Activity;

import java.util.HashMap;

/*
 * Holds the parameters and headers of a request and hands the request
 * to RequestExecutor, which reports back through a RequestCallback.
 */
public class RequestHelper {
	
	private Activity activity;
	private HashMap<String, Object> params = new HashMap<String, Object>();
	private HashMap<String, Object> headers = new HashMap<String, Object>();
	private int retryCount = 0;
	
	public RequestHelper(Activity act) {
		activity = act;
	}
	
	/**
	 * Returns the live map, so callers set parameters by mutating it before calling request.
	 */
	public HashMap<String, Object> getParams() {
		return params;
	}
	
	public void request(String method, String url, String tag, RequestCallback requestCallback) {
		RequestExecutor.getInstance().execute(this, method, url, tag, requestCallback);
	}
	
	public HashMap<String, Object> getHeaders() {
		return headers;
	}
	
	public Activity getActivity() {
		return activity;
	}
	
	/**
	 * retryCount is private and never assigned after its initializer, so this returns 0.
	 */
	public int getRetryCount() {
		return retryCount;
	}
	
	public static interface RequestCallback {
		public void onResponse(String tag, String message);
		public void onResponseWithData(String tag, String message, HashMap<String, Object> data);
	}
}
