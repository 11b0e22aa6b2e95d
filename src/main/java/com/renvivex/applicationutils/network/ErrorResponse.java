package com.renvivex.applicationutils.network;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * 服务器错误返回: {"errorNo":..., "errorMsg":...}
 */
public class ErrorResponse {
	private int errorNo;
	private String errorMsg;

	public int getErrorNo() {
		return errorNo;
	}

	public void setErrorNo(int errorNo) {
		this.errorNo = errorNo;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	/**
	 * The error body as the server sent it, or, when the body is empty or not this JSON (a
	 * gateway's page, say), one that holds only the given message.
	 */
	public static ErrorResponse parse(String body, String fallback) {
		ErrorResponse errorResponse = null;
		try {
			errorResponse = new Gson().fromJson(body, ErrorResponse.class);
		} catch (JsonParseException e) {
		}
		if (errorResponse == null || errorResponse.errorMsg == null) {
			errorResponse = new ErrorResponse();
			errorResponse.errorMsg = fallback;
		}
		return errorResponse;
	}
}
