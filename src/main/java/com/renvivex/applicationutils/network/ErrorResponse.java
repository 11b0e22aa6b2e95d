package com.renvivex.applicationutils.network;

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
}
