/*
 * Holds the fields of one loaded web page and passes itself to HarvestManager for collection.
 * Callers fill it through the setters and then call record(). asJsonArray writes the eight fields
 * as a positional array with no labels, so the order of its add calls is the format the receiver
 * reads.
 */
package com.briraren.apm.android.instrument.webview;

import com.briraren.apm.android.harvest.HarvestManager;
import com.briraren.apm.android.harvest.type.HarvestableArray;
import com.briraren.apm.android.harvest.type.Recordable;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

public class WebPageRecord extends HarvestableArray implements Recordable {
	private String name;
	private String url;
	private long loadTime;
	private String title;
	private String referrer;
	private String charset;
	private String mimeType;
	private String extra;

	@Override
	public JsonArray asJsonArray() {
		// Position is the only field label: name, url, loadTime, title, referrer, charset,
		// mimeType, extra, in that order. Reordering these lines changes what every later index
		// means to whoever reads the harvest.
		JsonArray array = new JsonArray();
		array.add(new JsonPrimitive(this.name));
		array.add(new JsonPrimitive(this.url));
		array.add(new JsonPrimitive(this.loadTime));
		array.add(new JsonPrimitive(this.title));
		array.add(new JsonPrimitive(this.referrer));
		array.add(new JsonPrimitive(this.charset));
		array.add(new JsonPrimitive(this.mimeType));
		array.add(new JsonPrimitive(this.extra));
		return array;
	}

    @Override
    public boolean record() {
        // Queues this record with HarvestManager and then returns false, unlike
        // WebViewSummary.record, which returns true after the same call.
        HarvestManager.addRecord(this);
        return false;
    }

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getLoadTime() {
		return this.loadTime;
	}

	public void setLoadTime(long loadTime) {
		this.loadTime = loadTime;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getReferrer() {
		return this.referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public String getCharset() {
		return this.charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getMimeType() {
		return this.mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getExtra() {
		return this.extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}
