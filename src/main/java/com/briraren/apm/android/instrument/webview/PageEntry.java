/*
 * Pairs one page's data with the response matched to it, so that WebViewSummary can serialize each
 * page next to its outcome.
 */
package com.briraren.apm.android.instrument.webview;

public class PageEntry {
	private PageData page;
	private ResponseInfo response;

	public PageData getPage() {
		return this.page;
	}

	public void setPage(PageData page) {
		this.page = page;
	}

	public ResponseInfo getResponse() {
		return this.response;
	}

	public void setResponse(ResponseInfo response) {
		this.response = response;
	}
}
