/*
 * Tests IpLocator's chain of three lookup services, each tried only when the previous one fails,
 * as well as the skip when the cached location is fresh and the carrier lookup for a given ip.
 * setUp resets agent state, serves GBK-encoded answers and points http.proxyPort at the server;
 * tearDown puts back the previous value.
 */
package com.briraren.apm.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briraren.apm.android.TestAgent;
import com.briraren.apm.android.TestCollector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;

/**
 * The lookup services are reached through the test's own server, set as the JVM's HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class IpLocatorTest {
    /**
     * Request paths of the three services, used as keys into lookups.answers.
     */
    private static final String TAOBAO = "/service/getIpInfo.php";
    private static final String WHOIS = "/ipJson.jsp";
    private static final String IP_API = "/json/";

    private TestCollector lookups;
    private String proxyPort;

    @Before
    public void setUp() throws Exception {
        TestAgent.reset(RuntimeEnvironment.getApplication());
        lookups = new TestCollector();
        // The Chinese fields are expected to come through intact, so these answers have to be read
        // as GBK.
        lookups.charset = Charset.forName("GBK");
        proxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(lookups.port()));
    }

    @After
    public void tearDown() {
        System.setProperty("http.proxyPort", proxyPort);
        lookups.close();
    }

    @Test
    public void refreshStoresLocationIpAndCarrier() {
        lookups.answers.put(TAOBAO, "{\"code\":0,\"data\":{\"ip\":\"203.0.113.7\",\"country\":\"中国\",\"region\":\"广东\",\"city\":\"深圳\",\"isp\":\"电信\"}}");

        // Runs the task on the test thread, so results are ready when the asserts below run.
        new com.briraren.apm.android.LocationTask().run();

        // The Host header shows that the proxied request was addressed to the first service.
        assertEquals("ip.taobao.com", lookups.requests.get(0).host);
        assertEquals("中国 广东 深圳", IpLocator.getLocation());
        assertEquals("203.0.113.7", IpLocator.getIp());
        assertEquals("电信", IpLocator.getIsp());
        // A successful lookup records when it happened, and the freshness check relies on that
        // time.
        assertTrue(KeyValueStore.getLong("BrirarenLocation", "locationTime", 0) > 0);
    }

    @Test
    public void failingFirstServiceFallsBackToTheSecond() {
        // A non-zero code counts as failure. The second service's data then gets the country "中国"
        // in front, its "移通" carrier is expected to come out as "移动", and the third service is
        // never asked.
        lookups.answers.put(TAOBAO, "{\"code\":1}");
        lookups.answers.put(WHOIS, "{\"ip\":\"203.0.113.8\",\"pro\":\"浙江省\",\"city\":\"杭州市\",\"addr\":\"浙江省杭州市 移通\"}");

        IpLocator.refreshLocation();

        assertEquals("中国 浙江省 杭州市", IpLocator.getLocation());
        assertEquals("203.0.113.8", IpLocator.getIp());
        assertEquals("移动", IpLocator.getIsp());
        assertEquals(0, lookups.count(IP_API));
    }

    @Test
    public void secondServiceWithOnlyAnAddressFallsBackToTheThird() {
        lookups.answers.put(TAOBAO, "{\"code\":1}");
        // A blank province with only an address counts as failure. The third answer's country
        // gains " province", and the ip stays at the reset default because that answer has none.
        lookups.answers.put(WHOIS, "{\"pro\":\" \",\"addr\":\"香港 电讯盈科\"}");
        lookups.answers.put(IP_API, "{\"status\":\"success\",\"country\":\"Taiwan\",\"regionName\":\"Taipei\",\"city\":\"Taipei\",\"isp\":\"HiNet\"}");

        IpLocator.refreshLocation();

        assertEquals("Taiwan province Taipei Taipei", IpLocator.getLocation());
        assertEquals("HiNet", IpLocator.getIsp());
        assertEquals("0.0.0.0", IpLocator.getIp());
    }

    @Test
    public void freshCacheAsksNoService() {
        // A location time of now marks the cache as fresh, so no service may be asked.
        KeyValueStore.putLong("BrirarenLocation", "locationTime", System.currentTimeMillis());

        IpLocator.refreshLocation();

        assertTrue(lookups.requests.isEmpty());
    }

    @Test
    public void carrierOfAnyIpIsTheLastWordOfItsAddress() {
        // The carrier is expected to be the last space-separated word of addr, and the query must
        // ask for JSON for that ip.
        lookups.answers.put(WHOIS, "{\"ip\":\"203.0.113.9\",\"addr\":\"广东省深圳市 电信\"}");

        assertEquals("电信", IpLocator.getCarrier("203.0.113.9"));
        assertEquals("json=true&ip=203.0.113.9", lookups.requests.get(0).query);
    }
}
