/*
 * Wraps an okhttp response together with the Request that produced it. The constructor reads and
 * decodes the body once, and the getters then return those stored values. Code, message and
 * headers still come straight from the raw response.
 */
package com.renvivex.network;

import com.renvivex.log.L;

import java.io.IOException;

/**
 * 在okhttp工作线程中读取全部body并解码.
 * 2xx且有decoder时结果为解码后的对象, 否则为body文本(非null);
 * 读取或解码失败时视为不成功, 结果为已读到的文本
 */
public class Response {
	private static final String TAG = Response.class.getName();

	private final com.squareup.okhttp.Response rawResponse;
	private final Request request;
	/**
	 * Starts empty, so desc and a failed result are never null, e.g. when the response has no
	 * body.
	 */
	private String body = "";
	private Object result;
	private boolean successful;

	public Response(com.squareup.okhttp.Response rawResponse, Request request) {
		this.rawResponse = rawResponse;
		this.request = request;
		successful = rawResponse.isSuccessful();
		try {
			if (rawResponse.body() != null) {
				body = rawResponse.body().string();
			}
			result = body;
			// An error body is never handed to the decoder, so its JSON can have a different shape
			// from the success type.
			if (successful && request.decoder != null) {
				result = request.decoder.decode(body);
			}
		} catch (IOException | RuntimeException e) {
			// Also catches the decoder's runtime errors, such as malformed JSON from Gson, so a
			// bad body never escapes the constructor.
			L.w(TAG, "", e);
			successful = false;
			result = body;
		}
	}

	public Request getRequest() {
		return request;
	}

	public com.squareup.okhttp.Response getRawResponse() {
		return rawResponse;
	}

	public int getCode() {
		return rawResponse.code();
	}

	public String getMessage() {
		return rawResponse.message();
	}

	public String getHeader(String name) {
		return rawResponse.header(name);
	}

	public boolean isSuccessful() {
		return successful;
	}

	public Object getResult() {
		return result;
	}

	public String desc() {
		return body;
	}
}
