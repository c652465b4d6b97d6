/*
 * Resolves the device's public IP, a "country region city" location string and a carrier name
 * through chained HTTP lookups, and caches them in KeyValueStore. refreshLocation runs the chain
 * only when the stored timestamp is missing or older than 30 minutes: the primary lookup goes
 * first, falls back to fetchFromWhois on an empty body, a non-zero code or bad JSON, and
 * fetchFromWhois calls fetchFromIpApi when its "pro" field is blank. The static fields ip,
 * location and isp are shared state that each step overwrites with what it found, and the primary
 * lookup then persists all three with a new timestamp. Every request blocks the calling thread.
 */
package com.briraren.apm.android.util;

import com.briraren.apm.android.BrirarenAPM;
import com.briraren.apm.android.util.logging.Logger;
import com.briraren.apm.android.util.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class IpLocator {

    private static final String TAOBAO_IP_URL = "http://ip.taobao.com/service/getIpInfo.php?ip=myip";
    private static final String WHOIS_IP_URL = "http://whois.pconline.com.cn/ipJson.jsp?json=true&ip=myIp";
    private static final String IP_API_URL = "http://ip-api.com/json/";
    private static final String WHOIS_IP_URL_PREFIX = "http://whois.pconline.com.cn/ipJson.jsp?json=true&ip=";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long CACHE_EXPIRE_MS = 30 * 60 * 1000L;

    private static final Logger LOG = LoggerFactory.getLogger();

    /**
     * Stays at this value until a lookup returns a non-empty ip; getIp falls back to it only while
     * the store holds no ip.
     */
    private static String ip = "0.0.0.0";

    /**
     * Placeholder of three space-separated words, the same shape as the country, region and city
     * string the lookups build.
     */
    private static String location = "未知 未知 未知";

    private static String isp = "";

    /**
     * Returns the body's lines joined without line breaks, or "" when the request fails before any
     * line arrives; callers test for "" to detect failure. The first charset argument, if given,
     * picks the decoder, otherwise the platform default is used.
     */
    private static String httpGet(String urlPath, String... charset) {
        HttpURLConnection conn = null;
        InputStreamReader is = null;
        InputStream inputStream = null;
        BufferedReader br = null;
        StringBuilder buffer = new StringBuilder();
        try {
            URL url = new URL(urlPath);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Accept-Charset", "utf-8");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            conn.setConnectTimeout(3000);
            // 3 s to connect and 300 ms per blocking read; a stalled read throws and ends the loop
            // with whatever lines were already buffered.
            conn.setReadTimeout(300);

            // A status of 300 or more is only logged; from 400 upward getInputStream throws
            // IOException, which the empty catch turns into the empty or partial result.
            if (conn.getResponseCode() >= 300) {
                LOG.error("HTTP Request is not success, Response code is "
                        + conn.getResponseCode());
            }
            inputStream = conn.getInputStream();
            if (charset.length > 0) {
                is = new InputStreamReader(inputStream, charset[0]);
            } else {
                is = new InputStreamReader(inputStream);
            }

            br = new BufferedReader(is);
            String str;
            while ((str = br.readLine()) != null) {
                buffer.append(str);
            }
        } catch (IOException e) {
        } finally {
            // Each close has its own try, so a failure closing the reader still lets the wrapped
            // streams close.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Same request and read loop as httpGet, against the fixed JSON endpoint and with the platform
     * default charset.
     */
    private static String fetchIpApiJson() {
        HttpURLConnection conn = null;
        InputStreamReader is = null;
        InputStream inputStream = null;
        BufferedReader br = null;
        StringBuilder buffer = new StringBuilder();
        try {
            URL url = new URL(IP_API_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Accept-Charset", "utf-8");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(300);

            if (conn.getResponseCode() >= 300) {
                LOG.error("HTTP Request is not success, Response code is "
                        + conn.getResponseCode());
            }
            inputStream = conn.getInputStream();
            is = new InputStreamReader(inputStream);
            br = new BufferedReader(is);
            String str;
            while ((str = br.readLine()) != null) {
                buffer.append(str);
            }
        } catch (IOException e) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer.toString();
    }

    public static void refreshLocation() {
        // Nothing is fetched or stored while BrirarenAPM has no context.
        if (BrirarenAPM.getContext() == null) {
            return;
        }

        long lastRefreshTime = KeyValueStore.getLong("BrirarenLocation", "locationTime", 0L);
        // Example: a refresh 10 minutes ago gives 600,000 ms, not above 1,800,000, so it is
        // skipped; a stored 0 always refreshes, and a timestamp in the future gives a negative age
        // and also skips.
        if (lastRefreshTime <= 0 || (System.currentTimeMillis() - lastRefreshTime) > CACHE_EXPIRE_MS) {
            LOG.debug("expiring time is: " + (System.currentTimeMillis() - lastRefreshTime) + ", more than the cached expired time: " +
                    CACHE_EXPIRE_MS + ", then refresh the location data.");
            fetchFromTaobao();
        }
    }

    /**
     * Primary lookup: decodes the body as GBK and accepts it only when "code" is 0. On success ip
     * changes only to a non-empty value and location becomes "country region city"; every other
     * outcome hands over to fetchFromWhois.
     */
    private static void fetchFromTaobao() {
        String content = httpGet(TAOBAO_IP_URL, "GBK");
        if (!"".equals(content)) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                int code = jsonObject.optInt("code");
                if (code == 0) {
                    JSONObject objectData = jsonObject.optJSONObject("data");
                    ip = objectData.optString("ip") == null
                            || "".equals(objectData.optString("ip")) ? ip
                            : objectData.optString("ip");
                    location = objectData.optString("country") + " "
                            + objectData.optString("region") + " "
                            + objectData.optString("city");
                    isp = objectData.optString("isp");
                    KeyValueStore.putString("BrirarenLocation", "location", location);
                } else {
                    fetchFromWhois();
                }
            } catch (JSONException e) {
                LOG.error(
                        "Parse location json failed in using TaoBao-service.", e);
                fetchFromWhois();
            }
        } else {
            fetchFromWhois();
        }
        // Runs after every branch, so the timestamp is written even when all lookups failed and
        // the next refresh waits the full 30 minutes; the stored values are whatever the fields
        // hold, possibly the defaults.
        KeyValueStore.putString("BrirarenLocation", "location", location);
        KeyValueStore.putString("BrirarenIp", "ip", ip);
        KeyValueStore.putString("BrirarenIsp", "isp", isp);
        KeyValueStore.putLong("BrirarenLocation", "locationTime", System.currentTimeMillis());
    }

    /**
     * Secondary lookup. A non-blank "pro" builds the location with a country prefix. Otherwise
     * "addr" is used and fetchFromIpApi may replace location and the carrier taken from "addr".
     * Any exception, including one from an empty body, is only logged and earlier values stay.
     */
    private static void fetchFromWhois() {
        String content = httpGet(WHOIS_IP_URL, "GBK");
        try {
            JSONObject jsonObject = new JSONObject(content);
            if (!jsonObject.optString("addr").equals("")) {
                isp = jsonObject.optString("addr");
                // Keeps the last space-separated token of addr, e.g. "A B C" gives "C"; with no
                // space lastIndexOf is -1 and the whole string is kept.
                isp = isp.substring(isp.lastIndexOf(" ") + 1);
                // One specific carrier token is rewritten to another.
                isp = "移通".equals(isp) ? "移动" : isp;
            }
            // Spaces are removed only for this test, so a "pro" made only of spaces counts as
            // blank.
            if (!jsonObject.optString("pro").replace(" ", "").equals("")) {
                location = "中国 " + jsonObject.optString("pro") + " "
                        + jsonObject.optString("city");
            } else {
                location = jsonObject.optString("addr");
                fetchFromIpApi();
            }
            // ip is replaced only when the response carries a non-empty one.
            if (!jsonObject.optString("ip").equals("")) {
                ip = (jsonObject.optString("ip") == null ? ip : jsonObject
                        .optString("ip"));
            }
        } catch (Exception e) {
            LOG.error(
                    "Parse location json failed in using WhoIs-url.", e);
        }
    }

    /**
     * Reached only from fetchFromWhois. location changes only when "status" is "success", while
     * any non-empty "isp" is taken even without success; an empty body leaves both unchanged.
     */
    private static void fetchFromIpApi() {
        String content = fetchIpApiJson();
        if (!"".equals(content)) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                if (jsonObject.optString("status").equals("success")) {
                    String country = jsonObject.optString("country");
                    // The match ignores case through toLowerCase, and a matching country gets "
                    // province" appended.
                    if (country.toLowerCase().equals("taiwan")) {
                        country = country + " province";
                    }
                    location = country + " " + jsonObject.optString("regionName")
                            + " " + jsonObject.optString("city");
                }
                if (!jsonObject.optString("isp").equals("")) {
                    isp = jsonObject.optString("isp");
                }
            } catch (Exception e) {
                LOG.error("Parse location json failed.", e);
            }
        }
    }

    /**
     * Separate lookup for a given ip that leaves the cached fields alone. The placeholder is
     * returned only for an empty body or a parse exception; a body without "addr" yields "", since
     * optString gives "" and substring(0) keeps it.
     */
    public static String getCarrier(String ip) {
        String content = fetchCarrierFromWhois(ip);
        String carrier = "未知";
        if (!"".equals(content)) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                carrier = jsonObject.optString("addr");
                carrier = carrier.substring(carrier.lastIndexOf(" ") + 1);
            } catch (Exception e) {
                LOG.error("Parse carrier json failed.", e);
            }
        }
        return carrier;
    }

    /**
     * Like httpGet with GBK decoding, but the ip is appended to the query as given.
     */
    private static String fetchCarrierFromWhois(String ip) {
        HttpURLConnection conn = null;
        InputStreamReader is = null;
        InputStream inputStream = null;
        BufferedReader br = null;
        StringBuilder buffer = new StringBuilder();
        try {
            URL url = new URL(WHOIS_IP_URL_PREFIX + ip);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Accept-Charset", "utf-8");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(300);

            if (conn.getResponseCode() >= 300) {
                LOG.error("HTTP Request is not success, Response code is "
                        + conn.getResponseCode());
            }
            inputStream = conn.getInputStream();
            is = new InputStreamReader(inputStream, "GBK");
            br = new BufferedReader(is);
            String str;
            while ((str = br.readLine()) != null) {
                buffer.append(str);
            }
        } catch (IOException e) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Each getter prefers the stored value; the in-memory field is only the fallback when nothing
     * is stored.
     */
    public static String getIp() {
        return KeyValueStore.getString("BrirarenIp", "ip", ip);
    }


    public static String getIsp() {
        return KeyValueStore.getString("BrirarenIsp", "isp", isp);
    }

    public static String getLocation() {
        return KeyValueStore.getString("BrirarenLocation", "location", location);
    }
}
