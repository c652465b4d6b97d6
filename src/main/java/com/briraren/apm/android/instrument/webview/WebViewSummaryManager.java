/*
 * Groups WebViewSummary objects by key, one list per key, and serializes the whole map as nested
 * arrays. getInstance gives one shared instance, created on its first call. addSummary either
 * starts a new key or appends to an existing key's list. clearAll empties the map and the lists
 * inside each summary, and getAllSummaries flattens every list into one reused list.
 */
package com.briraren.apm.android.instrument.webview;

import com.briraren.apm.android.harvest.type.HarvestableArray;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WebViewSummaryManager extends HarvestableArray {
	/**
	 * Bounds the number of keys, not the number of summaries stored under one key.
	 */
	private static final int MAX_SIZE = 15;
	private HashMap<String, ArrayList<WebViewSummary>> summariesByKey;
	private List<WebViewSummary> allSummaries;
    public static WebViewSummaryManager instance;

    public static WebViewSummaryManager getInstance() {
        if (null == instance) {
            instance = new WebViewSummaryManager();
        }
        return instance;
    }

	public WebViewSummaryManager() {
		this.summariesByKey = new HashMap<String, ArrayList<WebViewSummary>>();
		this.allSummaries = new ArrayList<WebViewSummary>();
	}

    public boolean addSummary( WebViewSummary summary){
        if( summary == null || null == summary.key)
            return false;
        // Once more than 15 keys are held, the key that the HashMap iterator yields first is
        // evicted along with its list. HashMap order is unspecified, so this is not necessarily
        // the oldest key.
        if( summariesByKey.size() > MAX_SIZE)
            summariesByKey.remove(summariesByKey.keySet().iterator().next());

        // An existing key accepts the summary only if its stored list is non-null, holds no null
        // entry, and has no summary that shares a page with the new one.
        if( summariesByKey.containsKey( summary.key)){
            if( null == summariesByKey.get(summary.key)){
                return false;
            }
            int size = summariesByKey.get(summary.key).size();

            for( int i = 0; i < size; i++){
                WebViewSummary storedSummary = summariesByKey.get( summary.key).get(i);

                if ( null == storedSummary ) {
                    return false;
                }

                if ( storedSummary.sharesPage( summary ) ) {
                    return false;
                }
            }

            summariesByKey.get(summary.key).add( summary);
            // Returns false even after appending; true comes only from creating a new key.
            return false;
        }else {

            ArrayList<WebViewSummary> summaryList = new ArrayList<WebViewSummary>();
            summaryList.add( summary);

            summariesByKey.put(summary.key, summaryList);

        }


        return true;

    }

	public void clearAll() {
		// Summaries are gathered before the map is cleared, because getAllSummaries reads the map
		// and would find nothing once it is cleared.
		List<WebViewSummary> summaries = getAllSummaries();
		if (this.summariesByKey != null) {
            this.summariesByKey.clear();
        }

		if (summaries.size() > 0){
			for (int i = 0; i < summaries.size(); ++i) {
                summaries.get(i).clear();
            }
		}
	}

	public List<WebViewSummary> getAllSummaries() {
        Set<Map.Entry<String, ArrayList<WebViewSummary>>> entries = this.summariesByKey.entrySet();
        // The same allSummaries list is cleared and refilled on every call, so a list returned
        // earlier changes when this method runs again.
        this.allSummaries.clear();
        for( Map.Entry<String, ArrayList<WebViewSummary>> e : entries){
            allSummaries.addAll( e.getValue());
        }

		return this.allSummaries;
	}

	public synchronized void removeSummary(WebViewSummary summary) {
		ArrayList<WebViewSummary> summaries = this.summariesByKey.get(summary.key);
		// A key whose list becomes empty is removed, so getSummaryCount no longer counts it.
		if (summaries != null && summaries.remove(summary) && summaries.isEmpty()) {
			this.summariesByKey.remove(summary.key);
		}
	}

	/**
	 * Counts keys, so a key holding three summaries counts once.
	 */
	public int getSummaryCount() {
		return this.summariesByKey.size();
	}

	public HashMap<String, ArrayList<WebViewSummary>> getSummaryMap() {
		return this.summariesByKey;
	}

	@Override
	public JsonArray asJsonArray() {
		JsonArray data = new JsonArray();

        Set<Map.Entry<String, ArrayList<WebViewSummary>>> entries = this.summariesByKey.entrySet();
        // Output has one inner array per key, each holding that key's summary arrays, in HashMap
        // iteration order.
        for( Map.Entry<String, ArrayList<WebViewSummary>> entry : entries){
            ArrayList<WebViewSummary> summaries = entry.getValue();
            JsonArray summaryArray = new JsonArray();
            for (WebViewSummary summary : summaries) {
                summaryArray.add(summary.asJsonArray());
            }
            data.add( summaryArray);
        }
		return data;
	}
}
