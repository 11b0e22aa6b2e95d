/*
 * Receives either a finished Response or the exception that stopped the request.
 */
package com.renvivex.network;

/**
 * 在主线程回调
 */
public interface ResponseHandler {
	void onResponse(Response response);

	void onException(Request request, Exception e);
}
