package com.briraren.apm.android.instrument.webview;

/**
 * A WebView page's failed response: its URL and the HTTP error code.
 */
public class ResponseInfo {
	private final String url;
	private final int errorCode;

	public ResponseInfo(String url, int errorCode) {
		this.url = url;
		this.errorCode = errorCode;
	}

	public String getUrl() {
		return this.url;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public ResponseInfo copy() {
		return new ResponseInfo(this.url, this.errorCode);
	}
}
