/*
 * Base for Volley callbacks: subclasses implement onSuccess and onError, and the two factory
 * methods wrap them as the Volley listeners that HttpUtil passes to each request.
 */
package com.bratator.courier.util;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public abstract class BaseVolley {

	Context context;
	/**
	 * Static, so each new instance overwrites the listeners seen by all instances.
	 */
	public static Response.Listener<JSONObject> listener;
	public static Response.ErrorListener errorListener;

	public BaseVolley(Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super();
		this.context = context;
		BaseVolley.listener = listener;
		BaseVolley.errorListener = errorListener;
	}

	public abstract void onSuccess(JSONObject response);

	public abstract void onError(VolleyError error);

	/**
	 * Returns a fresh listener on each call, forwarding to this instance's onSuccess.
	 */
	public Response.Listener<JSONObject> successListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				BaseVolley.this.onSuccess(response);
			}
		};
	}

	public Response.ErrorListener errorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				BaseVolley.this.onError(error);
			}
		};
	}

}
