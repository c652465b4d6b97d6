/*
 * Collects the pages and network responses seen in one WebView session under a string key and
 * serializes them for harvesting. Pages and responses arrive separately through addPage and
 * addResponse. asJsonArray pairs them by URL through buildEntries and writes two arrays per page.
 * Each list is bounded by MAX_SIZE, and a single cached child summary can be derived per group
 * with childFor or resolveChild.
 */
package com.briraren.apm.android.instrument.webview;

import com.briraren.apm.android.Agent;
import com.briraren.apm.android.harvest.HarvestManager;
import com.briraren.apm.android.harvest.type.HarvestableArray;
import com.briraren.apm.android.harvest.type.Recordable;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WebViewSummary extends HarvestableArray implements Recordable {
	/**
	 * A list is trimmed only when it already holds more than 15, by dropping its last element
	 * before adding. Each list therefore settles at 16: at 16 one element is removed and one
	 * added.
	 */
	private static final int MAX_SIZE = 15;
	public String key;
	private String group;
	private WebViewSummary cachedChild;
	private List<PageData> pages;
	private List<ResponseInfo> responses;
	private List<PageEntry> entries;

	public WebViewSummary(String key) {
		this.pages = new ArrayList<PageData>();
		this.responses = new ArrayList<ResponseInfo>();
		this.entries = new ArrayList<PageEntry>();
		this.group = "";
		this.key = key;
	}

	/**
	 * Only one child is cached. Asking for a different group replaces it with a new summary keyed
	 * "Mobile/Summary/WebView/" plus the group, and the old child's data is dropped.
	 */
	public WebViewSummary childFor(String group) {
		if ((this.cachedChild == null) || (!this.cachedChild.group.equals(group))) {
			this.cachedChild = new WebViewSummary("Mobile/Summary/WebView/" + group);
			this.cachedChild.group = group;
		}

		return this.cachedChild;
	}

	public WebViewSummary resolveChild(String child) {
		// Matches on the child's full key first. A bare group name such as "home" never equals the
		// key "Mobile/Summary/WebView/home", so it falls through to childFor, which still returns
		// the cached child because the groups match.
		if ((this.cachedChild != null) && (this.cachedChild.key.equals(child))) {
			return this.cachedChild;
		} else {
			this.cachedChild = childFor(child);
			return this.cachedChild;
		}
	}

	public boolean addPage(PageData page) {
		if (page == null) {
			return false;
		}

		if (this.pages == null) {
			this.pages = new ArrayList<PageData>();
		}

		// Trimming runs before the duplicate check, so a page rejected as a duplicate still costs
		// the list its last element.
		if (this.pages.size() > MAX_SIZE) {
			this.pages.remove(this.pages.size() - 1);
		}

		// A page that PageData.has reports as covered by any stored page is rejected with false;
		// null slots are skipped.
		for (PageData existing : this.pages) {
			if ((existing == null) || (!existing.has(page))) {
				continue;
			}

			return false;
		}

		page.adjustPageData();

		// The list receives the result of page.copy() rather than the caller's object.
		this.pages.add(page.copy());

		return true;
	}

	public boolean addResponse(ResponseInfo info) {
		if (info == null) {
			return false;
		}

		if (this.responses == null) {
			this.responses = new ArrayList<ResponseInfo>();
		}

		// Unlike addPage, this has no duplicate check, so several responses for the same URL can
		// be stored.
		if (this.responses.size() > MAX_SIZE) {
			this.responses.remove(this.responses.size() - 1);
		}

		this.responses.add(info.copy());

		return true;
	}

	public void clear() {
		if (this.pages != null) {
            this.pages.clear();
        }

		if (this.responses != null){
            this.responses.clear();
        }
	}

	public List<PageData> getPages() {
		return this.pages;
	}

	/**
	 * On an empty list a blank PageData is appended and returned, so the caller gets a page object
	 * instead of an exception, and the summary gains an entry.
	 */
	public PageData getLastPage() {
		if (this.pages.size() == 0) {
			PageData pageData = new PageData();
			this.pages.add(pageData);
		}

		return this.pages.get(this.pages.size() - 1);
	}

	public void removePage(PageData page) {
		if (this.pages != null) {
			for (int i = 0; i < this.pages.size(); ++i) {
				if (this.pages.get(i).has(page)) {
					this.pages.remove(page);
				}
			}
		}
	}

	public boolean sharesPage(WebViewSummary summary) {
		if ((summary == null) || (this.pages == null) || (summary.getPages() == null)) {
			return false;
		}

		// Returns true as soon as any page of the other summary has any page of this one. If
		// either summary lacks a page list, the result is false.
		for (PageData currentPage : this.pages) {
			for (PageData summaryPage : summary.getPages()) {
				if (summaryPage.has(currentPage)) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public JsonArray asJsonArray() {
		this.entries = buildEntries();
		JsonArray array = new JsonArray();

		// Each page adds two elements in turn, a dimension array and then a values array, so three
		// pages give six elements. The UUID and timestamp are generated anew on every call.
		for (int i = 0; i < this.entries.size(); ++i) {
			// Reading pages by index lines up with entries because buildEntries creates one entry
			// per page, in the same order.
			PageData page = this.pages.get(i);
			ResponseInfo response = this.entries.get(i).getResponse();
			JsonArray dimension = new JsonArray();
			dimension.add(optional(page.name));//0: Page name
			dimension.add(Agent.getBattery());//1: Battery
			dimension.add(optional(UUID.randomUUID().toString()));//2: UUID
			dimension.add(optional(Agent.getActiveNetworkWanType()));//3: network type
			dimension.add(optional(Agent.getActiveNetworkCarrier()));//4: Carrier
			dimension.add(page.getFirstPaintTime());//5: time of first paint
			dimension.add(page.getTotalTime());//6: total page time
			dimension.add(System.currentTimeMillis());//7: timestamp
			array.add(dimension);

			JsonArray values = page.asJsonArray();
			// With no matched response the values end in 200 and 0; with a match they end in 0 and
			// the response's error code.
			if (response == null) {
				values.add(200);
				values.add(0);
			} else {
				values.add(0);
				values.add(response.getErrorCode());
			}
			array.add(values);
		}

		return array;
	}

	/**
	 * Refills the existing entries list in place rather than replacing it.
	 */
	private List<PageEntry> buildEntries() {
		if ((this.entries != null) && (this.entries.size() > 0)) {
            this.entries.clear();
        }

		for (PageData page : this.pages) {
			PageEntry entry = new PageEntry();
			entry.setPage(page);

			if (this.responses.size() == 0) {
                entry.setResponse(null);
            } else {
				// The loop does not stop at a match, so when several responses share the page URL
				// the last one in the list wins. No match leaves the entry's response null.
				for (ResponseInfo response : this.responses) {
					if (!response.getUrl().equals(page.url)) {
                        continue;
                    }

					entry.setResponse(response);
				}

			}

			this.entries.add(entry);
		}

		return this.entries;
	}

    @Override
    public boolean record() {
        // Queues this summary with HarvestManager and returns true.
        HarvestManager.addRecord(this);
        return true;
    }
}
