/*
 * Builds requests that carry Global's app id and version id as headers, read once when each
 * request is constructed.
 */
package com.renvivex.applicationutils.network;

import com.renvivex.applicationutils.Global;
import com.renvivex.network.Request;

public class CBSRequest extends Request {
	public static final String CBSAPPID ="CBSAPPID";

	public static final String VERSIONID = "VERSIONID";

	public CBSRequest(CBSRequest request) {
		super(request);
		header(CBSAPPID, Global.getAppId() + "");
		header(VERSIONID, Global.getVersionId() + "");
	}

	public CBSRequest(String url) {
		super(url);
		// Concatenation turns the int into decimal text, so an id that was never set is sent as
		// "0".
		addHeader(CBSAPPID, Global.getAppId() + "");
		addHeader(VERSIONID, Global.getVersionId() + "");
	}
}
