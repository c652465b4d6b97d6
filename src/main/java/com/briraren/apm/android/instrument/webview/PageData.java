package com.briraren.apm.android.instrument.webview;

import com.briraren.apm.android.harvest.type.HarvestableArray;
import com.briraren.apm.android.util.CommonUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

/**
 * One WebView page's timings in milliseconds, as the page's script reports them. Two pages with
 * the same URL are the same page.
 */
public class PageData extends HarvestableArray {
	String name;
	String url;
	private long firstPaintTime;
	private long totalTime;
	private long dnsTime;
	private long connectTime;
	private long responseTime;
	private long domReadyTime;

	public void setUrl(String url) {
		this.url = url;
	}

	public long getFirstPaintTime() {
		return this.firstPaintTime;
	}

	public long getTotalTime() {
		return this.totalTime;
	}

	public boolean has(PageData page) {
		return page != null && (this.url == null ? page.url == null : this.url.equals(page.url));
	}

	/**
	 * An empty name becomes the URL without its query; negative times become 0.
	 */
	public void adjustPageData() {
		if (this.name == null || this.name.length() == 0) {
			this.name = CommonUtil.stripQuery(this.url);
		}
		this.firstPaintTime = Math.max(0, this.firstPaintTime);
		this.totalTime = Math.max(0, this.totalTime);
		this.dnsTime = Math.max(0, this.dnsTime);
		this.connectTime = Math.max(0, this.connectTime);
		this.responseTime = Math.max(0, this.responseTime);
		this.domReadyTime = Math.max(0, this.domReadyTime);
	}

	public PageData copy() {
		PageData page = new PageData();
		page.name = this.name;
		page.url = this.url;
		page.firstPaintTime = this.firstPaintTime;
		page.totalTime = this.totalTime;
		page.dnsTime = this.dnsTime;
		page.connectTime = this.connectTime;
		page.responseTime = this.responseTime;
		page.domReadyTime = this.domReadyTime;
		return page;
	}

	/**
	 * The URL, then the DNS, connect, response and DOM ready times.
	 */
	@Override
	public JsonArray asJsonArray() {
		JsonArray array = new JsonArray();
		array.add(optional(this.url));
		array.add(new JsonPrimitive(this.dnsTime));
		array.add(new JsonPrimitive(this.connectTime));
		array.add(new JsonPrimitive(this.responseTime));
		array.add(new JsonPrimitive(this.domReadyTime));
		return array;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PageData && has((PageData) other);
	}

	@Override
	public int hashCode() {
		return this.url == null ? 0 : this.url.hashCode();
	}
}
