/*
 * Tests small helpers with fixed inputs: the ring cache, renaming a measurement, the device id
 * fallback, carrier and network type names, time ids, the mapping of an error to a code, and
 * stripping a URL's query.
 */
package com.briraren.apm.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.briraren.apm.android.TestAgent;
import com.briraren.apm.android.activity.NamedActivityMeasurement;
import com.briraren.apm.android.measurement.MeasurementException;

import org.apache.http.client.ClientProtocolException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test starts from a reset agent, so static state such as a resolved device id does
        // not carry over from another test.
        TestAgent.reset(app);
    }

    @Test
    public void ringCacheReplacesTheOldestSlotOnceFull() {
        RingLruCache<Integer, String> ring = new RingLruCache<>(3);
        ring.add("a");
        ring.add("b");
        ring.add("c");
        // The cache holds three items, so "d" overwrites slot 0, the oldest item "a". The size
        // stays 3 and slots 1 and 2 keep "b" and "c".
        ring.add("d");

        assertEquals(3, ring.size());
        assertEquals("d", ring.get(0));
        assertEquals("b", ring.get(1));
        assertEquals("c", ring.get(2));
    }

    @Test
    public void measurementIsRenamedUntilFinished() {
        NamedActivityMeasurement measurement = new NamedActivityMeasurement("Main");
        measurement.updateName("Checkout");
        // Before finish, the new name changes both the trace id and the display name.
        assertEquals("Mobile/Activity/Name/Checkout", measurement.getTraceId());
        assertEquals("Display Checkout", measurement.getTraceDisplayName());

        measurement.finish();
        try {
            measurement.updateName("Other");
            fail("renamed after finish");
        } catch (MeasurementException expected) {
            // A rename after finish throws and leaves the name unchanged.
            assertEquals("Checkout", measurement.getName());
        }
    }

    @Test
    public void imeiFallsBackPastAZeroDeviceIdAndIsKept() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("000000000000000");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");

        // A telephony device id of all zeros is passed over, so the Android ID is used instead.
        assertEquals("android-id-1", DeviceInfo.resolveImei(app));

        TestAgent.setStatic(DeviceInfo.class, "imei", null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-2");
        // The static field is cleared and ANDROID_ID changed, yet the first id comes back, so the
        // resolved id is kept somewhere beyond that field.
        assertEquals("android-id-1", DeviceInfo.resolveImei(app));
    }

    @Test
    public void operatorNamesMapToKnownCarriers() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperatorName("中国联通,CMCC");
        // The first comma-separated part is taken when it is a known carrier.
        assertEquals("中国联通", DeviceInfo.getOperatorName(app));
        shadowOf(telephony).setNetworkOperatorName(",中国移动");
        // An empty first part leads on to the second one.
        assertEquals("中国移动", DeviceInfo.getOperatorName(app));
        shadowOf(telephony).setNetworkOperatorName("Vodafone");
        // A name with no known carrier gives "unknown".
        assertEquals("unknown", DeviceInfo.getOperatorName(app));
    }

    @Test
    public void networkTypesMapToGenerations() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        int[][] cases = {
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR},
                {ConnectivityManager.TYPE_ETHERNET, 0}};
        // EDGE maps to 2G, HSPA to 3G and LTE to 4G. NR gives "Unknown", and ethernet is reported
        // as "wifi".
        String[] expected = {"2G", "3G", "4G", "Unknown", "wifi"};
        for (int i = 0; i < cases.length; i++) {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    cases[i][0], cases[i][1], true, NetworkInfo.State.CONNECTED));
            assertEquals(expected[i], DeviceInfo.getNetworkType(app));
        }
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network the result is "none".
        assertEquals("none", DeviceInfo.getNetworkType(app));
    }

    @Test
    public void timeIdIsTheCurrentTimeWithItsRandomOffset() {
        long before = System.currentTimeMillis();
        long id = Long.parseLong(DeviceInfo.generateTimeId());
        // These bounds expect a random offset of 10 to 109 ms added to the current time.
        assertTrue(id >= before + 10 && id <= System.currentTimeMillis() + 109);
    }

    @Test
    public void clientProtocolErrorHasItsOwnCodeOnOlderDevices() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to O_MR1 so that the older-device branch gives the exception its own
        // code.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        try {
            assertEquals(-1011, ExceptionHelper.toErrorCode(new ClientProtocolException("bad status line")));
        } finally {
            // SDK_INT is restored in finally, so later tests see the real level even if the
            // assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void stripQueryKeepsSchemeHostPortAndPath() {
        // The query and the fragment are dropped.
        assertEquals("https://shop.example.test:8443/a/b", CommonUtil.stripQuery("https://shop.example.test:8443/a/b?q=1#top"));
        // Text that does not parse as a URL gives null.
        assertNull(CommonUtil.stripQuery("not a url"));
    }
}
