/*
 * The default method is GET with no body. build can be called more than once, and each call
 * reflects the current fields. The copy constructor gives the copy its own header builder, while
 * body, decoder, handler, tag and cache control stay shared with the source.
 */
package com.renvivex.network;

import com.renvivex.network.decoder.GsonDecoder;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.RequestBody;

/**
 * 请求描述, 各设置方法修改本对象并返回自身, 由{@link #build()}生成okhttp的请求
 */
public class Request {
	protected String url;
	/**
	 * Stays GET with a null body until post, put, patch, delete or head replaces both.
	 */
	protected String method = "GET";
	protected RequestBody body;
	protected Headers.Builder headers = new Headers.Builder();
	protected GsonDecoder decoder;
	protected ResponseHandler responseHandler;
	protected Object tag;
	protected CacheControl cacheControl;

	public Request(String url) {
		this.url = url;
	}

	public Request(Request src) {
		url = src.url;
		method = src.method;
		body = src.body;
		// Building and reopening the headers gives the copy a separate builder, so headers added
		// later to either Request do not reach the other.
		headers = src.headers.build().newBuilder();
		decoder = src.decoder;
		responseHandler = src.responseHandler;
		tag = src.tag;
		cacheControl = src.cacheControl;
	}

	public Request setDecoder(GsonDecoder decoder) {
		this.decoder = decoder;
		return this;
	}

	public Request setResponseHandler(ResponseHandler responseHandler) {
		this.responseHandler = responseHandler;
		return this;
	}

	public ResponseHandler getResponseHandler() {
		return responseHandler;
	}

	public Request post(RequestBody body) {
		return method("POST", body);
	}

	public Request put(RequestBody body) {
		return method("PUT", body);
	}

	public Request patch(RequestBody body) {
		return method("PATCH", body);
	}

	public Request delete(RequestBody body) {
		return method("DELETE", body);
	}

	public Request delete() {
		// The no-argument delete sends an empty body of zero bytes with no media type, rather than
		// a null body.
		return method("DELETE", RequestBody.create(null, new byte[0]));
	}

	public Request head() {
		// HEAD carries no body, so the body is set to null.
		return method("HEAD", null);
	}

	/**
	 * Sets method and body together, so switching from post to head also drops the earlier body.
	 */
	private Request method(String method, RequestBody body) {
		this.method = method;
		this.body = body;
		return this;
	}

	/**
	 * 替换同名header
	 */
	public Request header(String name, String value) {
		headers.set(name, value);
		return this;
	}

	/**
	 * Unlike header, keeps any earlier values, so two calls with the same name send two header
	 * lines.
	 */
	public Request addHeader(String name, String value) {
		headers.add(name, value);
		return this;
	}

	/**
	 * okhttp的tag, 可用于{@link HttpClient#cancel(Object)}
	 */
	public Request setTag(Object tag) {
		this.tag = tag;
		return this;
	}

	public Request cacheControl(CacheControl cacheControl) {
		this.cacheControl = cacheControl;
		return this;
	}

	public com.squareup.okhttp.Request build() {
		com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder()
				.url(url)
				.headers(headers.build())
				.method(method, body);
		// Tag and cache control are applied only when set; otherwise okhttp's defaults are left in
		// place.
		if (tag != null) {
			builder.tag(tag);
		}
		if (cacheControl != null) {
			builder.cacheControl(cacheControl);
		}
		return builder.build();
	}
}
