/*
 * Wraps a Volley request so that the response body is turned into an object of clazz with Gson and
 * handed to the listener, while failures reach the error listener. Volley calls
 * parseNetworkResponse on its worker thread and deliverResponse on the main thread. A bad charset
 * or malformed JSON becomes a ParseError instead of a result. MultipartRequest extends this class
 * and keeps its parsing.
 */
package com.solvalia.solvalia.model;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A request whose answer is parsed into clazz with Gson. Params are sent form-encoded on POST and
 * PUT. An error answer's body becomes the VolleyError's message (see MPTools.getErrorMessage).
 */
public class GsonRequest<T> extends Request<T> {
	private final Gson gson = new Gson();
	private final Class<T> clazz;
	private final Map<String, String> params;
	private final Map<String, String> headers;
	private final Response.Listener<T> listener;

	public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> params,
			Response.Listener<T> listener, Response.ErrorListener errorListener) {
		this(method, url, clazz, params, null, listener, errorListener);
	}

	public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> params, Map<String, String> headers,
			Response.Listener<T> listener, Response.ErrorListener errorListener) {
		// Spaces and other characters that a URL can't hold are escaped, as Android's HTTP stack does.
		super(method, Uri.encode(url, ":/?&=%#@+,;$[]~!*'()"), errorListener);
		this.clazz = clazz;
		this.params = params;
		this.headers = headers;
		this.listener = listener;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Null headers fall back to Volley's default, an empty map.
		return headers != null ? headers : super.getHeaders();
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// Volley's getBody encodes this map for POST and PUT; a null or empty map sends no body.
		return params;
	}

	@Override
	protected void deliverResponse(T response) {
		listener.onResponse(response);
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header; Volley's parser falls back to
			// ISO-8859-1 when none is given.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError) {
		if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
			// An answer with a body, such as a 400 carrying a JSON error, becomes an error whose
			// message is that body decoded in the platform charset; a timeout or lost connection
			// has no response and passes through unchanged.
			return new VolleyError(new String(volleyError.networkResponse.data));
		}
		return volleyError;
	}
}
