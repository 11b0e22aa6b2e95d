/*
 * Turns the untyped ResponseHandler callbacks into typed ones. onResponse splits responses into
 * onSuccess and onFailure by isSuccessful. onException logs the error and routes it to a hook
 * chosen by its exception type.
 */
package com.renvivex.network;

import com.renvivex.log.L;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * 简单模板，主要是把Object转为泛型
 * 这里提供，成功和失败的简单统一处理
 * 对于多种异常的处理可重写{@link #onException(Request, Exception)}自行实现
 * 自动继承{@link ResponseHandler}
 */
public abstract class SimpleResponseHandler<T> implements ResponseHandler {
	private static final String TAG = SimpleResponseHandler.class.getName();

	@Override
	@SuppressWarnings("unchecked")
	public void onResponse(Response response) {
		if (response.isSuccessful()) {
			// The cast to T is unchecked and erased, so a result of the wrong type fails with
			// ClassCastException only where the subclass uses it.
			onSuccess((T) response.getResult());
		} else {
			onFailure(response.getCode(), response.getResult().toString());
		}
	}

	@Override
	public void onException(Request request, Exception e) {
		L.e(TAG, "", e);

		// isAssignableFrom also matches subclasses, but these three types are unrelated, so check
		// order does not change the branch; each hook is empty unless overridden.
		if (SocketTimeoutException.class.isAssignableFrom(e.getClass())) {
			onTimeout(request, (SocketTimeoutException) e);
		} else if (UnknownHostException.class.isAssignableFrom(e.getClass())) {
			onUnknownHost(request, (UnknownHostException) e);
		} else if (ConnectException.class.isAssignableFrom(e.getClass())) {
			onConnectException(request, (ConnectException) e);
		} else {
			onOtherException(request, e);
		}
	}

	public abstract void onSuccess(T result);

	public abstract void onFailure(int statusCode, String errorMessage);

	/**
	 * Called when the request times out.
	 */
	public void onTimeout(Request request, SocketTimeoutException e) {
	}

	/**
	 * Called when the host cannot be resolved.
	 */
	public void onUnknownHost(Request request, UnknownHostException e) {
	}

	public void onConnectException(Request request, ConnectException e) {
	}

	/**
	 * Called for any other exception.
	 */
	public void onOtherException(Request request,  Exception e) {
	}
}
