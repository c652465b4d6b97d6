/*
 * Static helpers gather device and runtime facts for reporting: identifiers, telephony and network
 * state, memory, storage, CPU load, screen, battery, GPS and root indicators, plus random and
 * time-based ids. Most calls query Android system services or read /proc files on demand and turn
 * failures into fallback values such as "unknown", "", "-" or -1, though the memory, storage,
 * orientation and GPS helpers let exceptions through. Shared state is limited to the cached imei
 * and the model override. resolveImei fills the imei cache and KeyValueStore through a chain of
 * fallbacks, and getDeviceId2 hashes its result. getCpuUsage compares two /proc samples taken 360
 * ms apart.
 */
package com.briraren.apm.android.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;

import com.briraren.apm.android.Agent;
import com.briraren.apm.android.util.logging.Logger;
import com.briraren.apm.android.util.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

/**
 * 设备有关信息.
 * 
 */
public class DeviceInfo {

	/**
	 * Network type indicating that the device does not have a connection
	 */
	public static final String NETWORK_NONE = "none";

	/**
	 * Network type indicating that the device is connected to a Wi-Fi network
	 */
	public static final String NETWORK_WIFI = "wifi";

	/**
	 * Network type indicating that the device is connected to a 2G network
	 */
	public static final String NETWORK_2G = "2G";

	/**
	 * Network type indicating that the device is connected to a 3G network
	 */
	public static final String NETWORK_3G = "3G";

	/**
	 * Network type indicating that the device is connected to a 4G network
	 */
	public static final String NETWORK_4G = "4G";

	/**
	 * Network type indicating that the device is connected to an unknown
	 * network type
	 */
	public static final String NETWORK_UNKNOWN = "Unknown";

	/**
	 * IMEI
	 */
	private static String imei = null;

	/**
	 * Also persists the value under store "BrirarenImei", key "imei", so resolveImei in a later
	 * process returns it before asking telephony.
	 */
	public static void setImei(String imeiStr) {
		imei = imeiStr;
		KeyValueStore.putString("BrirarenImei", "imei", imei);
	}

	public static String getImei() {
		return imei;
	}

	/**
	 * Looks up getImei(int) on the TelephonyManager by reflection and calls it for the given SIM
	 * slot; any failure, such as the method being absent or the permission missing, yields an
	 * empty string.
	 */
	private String getImeiForSlot(Context context, int slotId) {
		try {
			String imeiValue = "";
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			Class<?> clazz = telephonyManager.getClass();
			Method getImei = clazz.getMethod("getImei", int.class);
			imeiValue = (String) getImei.invoke(telephonyManager, slotId);
			return imeiValue;
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Returns an identifier for the app . This is typically the IMEI for GSM
	 * devices, and the MEID or ESN for CDMA devices.
	 * 
	 * @param context
	 *            application context to use to obtain telehony information
	 * @return device id
	 */
	public static String resolveImei(Context context) {
		// Sources are tried in order until one gives a usable value: the in-memory cache, the
		// stored value, the telephony device id, the Android ID, the build serial, the store
		// again, and finally a random UUID. Each value found after the first store lookup is
		// written back, so later calls and later processes get the same id.
		if (imei != null) {
			return imei;
		}
		imei = KeyValueStore.getString("BrirarenImei", "imei", imei);
		if (imei != null) {
			return imei;
		}

		try {
			TelephonyManager mTelephonyMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId may throw, for example without the phone-state permission; the catch
			// then leaves imei null so the next block falls back.
			imei = mTelephonyMgr.getDeviceId();
			imei = sanitizeImei(imei);
			KeyValueStore.putString("BrirarenImei", "imei", imei);
		} catch (Exception e) {
			imei = null;
		}

		try {
			// An empty id or fifteen zeros counts as no id and triggers the Android ID and then
			// serial fallback.
			if (imei == null || imei.equals("")
					|| "000000000000000".equals(imei)) {
				imei = getAndroidId(context);
				// If the Android ID is empty the build serial is used instead, and whichever
				// results is stored even when empty; the block below then handles that case.
				if (imei.equals("")) {
					imei = getSerialNumber(context);
				}
				KeyValueStore.putString("BrirarenImei", "imei", imei);
			}
		} catch (Exception e) {
			imei = null;
		}

		// Reached when every device source failed or the block above threw; a random UUID is
		// stored so the id stays stable from then on.
		if (imei == null || imei.equals("")) {
			imei = KeyValueStore.getString("BrirarenImei", "imei", imei);
			if (imei == null || imei.equals("")) {
				imei = UUID.randomUUID().toString();
				KeyValueStore.putString("BrirarenImei", "imei", imei);
			}
		}

		return imei;
	}

	/**
	 * 获取设备号
	 * 
	 * @param context
	 * @return
	 */
	public static String getAndroidId(Context context) {
		String str = Secure.getString(context.getContentResolver(), "android_id");
		if (str == null) {
			str = "";
		}
		return str;
	}

	/**
	 * When set, replaces Build.MODEL in getModel; setting null restores the platform value.
	 */
	private static String modelOverride = null;

	public static void setModel(String model) {
		modelOverride = model;
	}

	public static String getModel() {
		if (modelOverride == null) {
			return Build.MODEL;
		} else {
			return modelOverride;
		}
	}

	/**
	 * 获取设备SerialNumber
	 * 
	 * @param context
	 * @return
	 */
	public static String getSerialNumber(Context context) {
		String str = Build.SERIAL;
		if (str == null) {
			str = "";
		}
		return str;
	}

	/**
	 * Null becomes "". Values longer than 901 characters are cut to 900, so a 901-character value
	 * is kept whole while a 902-character one loses two; backslash and pipe characters are then
	 * removed everywhere.
	 */
	private static String sanitizeImei(String imeiStr) {
		if (null == imeiStr) {
			return "";
		}

		if (imeiStr.length() > 900 + 1) {
			imeiStr = imeiStr.substring(0, 900);
		}
		imeiStr = imeiStr.replace("\\", "");
		imeiStr = imeiStr.replace("|", "");
		return imeiStr;
	}

	/**
	 * 获取imsi
	 * 
	 * @return
	 */
	public static String getImsi(Context context) {
		// Null, empty after trimming, fifteen zeros or a failed lookup all give "", never null.
		String imsi = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = tm.getSubscriberId();
			if (imsi != null) {
				imsi = imsi.trim();
			}
		} catch (Exception e) {
		}
		if (TextUtils.isEmpty(imsi) || "000000000000000".equals(imsi)) {
			// Return an empty string to indicate that the IMSI is invalid.
			imsi = "";
		}
		return imsi;
	}

	/**
	 * Returns the TelephonyManager's network operator name, or the string
	 * "unknown" if it is not available.
	 * 
	 * @param context
	 *            application context to use to obtain telehony information
	 * @return operator name
	 */
	public static String getOperatorName(Context context) {
		// The operator name may hold comma-separated parts; the first non-empty of the first two
		// is mapped. Example: ",中国移动" splits into "" and "中国移动", so the second part is mapped to
		// "中国移动". A failed lookup sets "unknown", which mapOperatorName also maps to "unknown".
		String carrier = "unknown";

		String name = null;
		try {
			TelephonyManager mTelephonyMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			name = mTelephonyMgr.getNetworkOperatorName();
		} catch (Exception e) {
			logger.warning("Cannot determine phone state. Enable android.permission.READ_PHONE_STATE in your manifest.");
			name = carrier;
		}

		if (name != null && name.length() > 0) {
			String names[] = name.split(",");
			if (null != names && names.length > 0 && null != names[0]
					&& names[0].length() > 0) {
				carrier = names[0];
				carrier = mapOperatorName(carrier);
			} else if (null != names && names.length > 1 && null != names[1]
					&& names[1].length() > 0) {
				carrier = names[1];
				carrier = mapOperatorName(carrier);
			}
		}

		return carrier;
	}

	/**
	 * Matches by substring in a fixed order and the first hit wins; matching is case-sensitive, so
	 * "China Mobile" gives "unknown" while "CHINA MOBILE" is kept. Anything unmatched becomes
	 * "unknown".
	 */
	private static String mapOperatorName(String carrier) {
		if (null == carrier) {
			return "unknown";
		}

		// "中国电信"
		if (carrier.contains("中国电信") || carrier.contains("电信")) {
			carrier = "中国电信";

		}
		// "中国联通"
		else if (carrier.contains("中国联通") || carrier.contains("联通")) {
			carrier = "中国联通";

		}
		// "CHN-UNICOM";
		else if (carrier.contains("CHN-UNICOM")) {
			carrier = "CHN-UNICOM";

		}
		// 移动
		else if (carrier.contains("中国移动") || carrier.contains("移动")) {
			carrier = "中国移动";

		}
		// "CHINA MOBILE";
		else if (carrier.contains("CHINA MOBILE")) {
			carrier = "CHINA MOBILE";

		}
		// 教育网"
		else if (carrier.contains("教育网")) {
			carrier = "教育网";

		}
		// "铁通"
		else if (carrier.contains("铁通")) {
			carrier = "铁通";

		}
		// "网通"
		else if (carrier.contains("网通")) {
			carrier = "网通";

		} else {
			carrier = "unknown";
		}

		return carrier;
	}

	/**
	 * Returns the phone's number, or the string "unknown" if it is not
	 * available.
	 * 
	 * @param context
	 *            application context to use to obtain telehony information
	 * @return phone number
	 */
	public static String getPhoneNumber(Context context) {
		// Returns whatever getLine1Number gives, which can be null or empty; only a thrown error
		// yields "Unknown", reusing the network constant.
		String phoneNumber = NETWORK_UNKNOWN;

		try {
			TelephonyManager mTelephonyMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			phoneNumber = mTelephonyMgr.getLine1Number();
		} catch (Throwable e) {
			logger.warning("Cannot determine phone state. Enable android.permission.READ_PHONE_STATE in your manifest.");
			phoneNumber = NETWORK_UNKNOWN;
		}

		return phoneNumber;
	}

	/**
	 * Returns the current network generation type, or "Unknown" if the network
	 * generation is unknown.
	 * 
	 * @param context
	 *            UA context
	 * @return Network generation like 4G, 3G or 2G
	 */
	public static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		try {
			// Only SecurityException is caught; an absent or disconnected network gives "none"
			// before any type test.
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (null != activeNetwork && activeNetwork.isConnected()) {
				// The Wi-Fi test runs first and also accepts WiMAX, dummy and Ethernet, so a wired
				// connection is reported as "wifi".
				if (isWifiNetwork(activeNetwork)) {
					return NETWORK_WIFI;
				} else if (isMobileNetwork(activeNetwork)) {
					return mapSubtypeToGeneration(activeNetwork.getSubtype());
				} else {
					return NETWORK_UNKNOWN;
				}
			} else {
				return NETWORK_NONE;
			}
		} catch (SecurityException e) {
			logger.warning("Cannot determine network state. Enable android.permission.ACCESS_NETWORK_STATE in your manifest.");
			return NETWORK_UNKNOWN;
		}
	}

	/**
	 * Determines if the network is an mobile network
	 * 
	 * @param network
	 *            active network to check for connectivity
	 * @return true if the network connection is a mobile network
	 */
	private static boolean isMobileNetwork(NetworkInfo network) {
		switch (network.getType()) {
		case ConnectivityManager.TYPE_MOBILE:
		case ConnectivityManager.TYPE_MOBILE_DUN:
		case ConnectivityManager.TYPE_MOBILE_HIPRI:
		case ConnectivityManager.TYPE_MOBILE_MMS:
		case ConnectivityManager.TYPE_MOBILE_SUPL:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Determines if the network is an WiFi,WIMAX,DUMMY or ETHERNET network
	 * 
	 * @param network
	 *            active network to check for connectivity
	 * @return true if the network connection is WiFi
	 */
	private static boolean isWifiNetwork(NetworkInfo network) {
		switch (network.getType()) {
		case ConnectivityManager.TYPE_WIFI:
		case ConnectivityManager.TYPE_WIMAX:
		case ConnectivityManager.TYPE_DUMMY:
		case ConnectivityManager.TYPE_ETHERNET:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Any subtype not listed here, such as NETWORK_TYPE_NR, gives "Unknown". Example:
	 * NETWORK_TYPE_HSPAP gives "3G".
	 */
	private static String mapSubtypeToGeneration(int subtype) {
		switch (subtype) {
		// 2G
		case (TelephonyManager.NETWORK_TYPE_EDGE):
		case (TelephonyManager.NETWORK_TYPE_GPRS):
		case (TelephonyManager.NETWORK_TYPE_CDMA):
		case (TelephonyManager.NETWORK_TYPE_1xRTT):
		case (TelephonyManager.NETWORK_TYPE_IDEN):
			return NETWORK_2G;
		// 3G
		case (TelephonyManager.NETWORK_TYPE_UMTS):
		case (TelephonyManager.NETWORK_TYPE_HSDPA):
		case (TelephonyManager.NETWORK_TYPE_EVDO_0):
		case (TelephonyManager.NETWORK_TYPE_EVDO_A):
		case (TelephonyManager.NETWORK_TYPE_HSPA):
		case (TelephonyManager.NETWORK_TYPE_HSUPA):
		case (TelephonyManager.NETWORK_TYPE_EVDO_B):
		case (TelephonyManager.NETWORK_TYPE_EHRPD):
		case (TelephonyManager.NETWORK_TYPE_HSPAP):
			return NETWORK_3G;
		// 4G
		case (TelephonyManager.NETWORK_TYPE_LTE):
			return NETWORK_4G;
		default:
			return NETWORK_UNKNOWN;
		}
	}

	/**
	 * 获取MAC地址
	 * 
	 * @return
	 */
	public static String getMacAddress(Context context) {
		// The context is not used. The fallback keeps the trailing ";" so it has the same shape as
		// a one-entry list from collectMacAddresses.
		String address = collectMacAddresses();
		if (null == address || address.length() == 0) {
			address = "00:00:00:00:00:00;";
		}
		return address;
	}

	/**
	 * For every address that is neither loopback nor link-local, appends the owning interface's
	 * MAC followed by ";", so an interface with two such addresses, for example IPv4 and a global
	 * IPv6, appears twice. Any exception discards the partial list and returns null.
	 */
	private static String collectMacAddresses() {
		StringBuilder strbuf = new StringBuilder();

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& !inetAddress.isLinkLocalAddress()) {
						NetworkInterface networkInterface = NetworkInterface
								.getByInetAddress(inetAddress);
						byte[] mac = networkInterface.getHardwareAddress();
						if (null != mac) {
							strbuf.append(formatMacAddress(mac)).append(";");
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.debug("get mac address error!");
			return null;
		}

		return strbuf.toString();
	}

	/**
	 * Builds two-digit lowercase hex per byte, then inserts ":" at every third position. Example
	 * for bytes 00 1A 2B 3C 4D 5E: hex "001a2b3c4d5e"; each insertion shifts later characters,
	 * giving ":00:1a:2b:3c:4d:5e", and dropping the first character leaves "00:1a:2b:3c:4d:5e".
	 */
	private static String formatMacAddress(byte[] bytes) {
		StringBuilder strbuf = new StringBuilder(bytes.length);
		String str = "";

		for (byte b : bytes) {
			// Masking with 0xFF stops negative bytes being sign-extended, so 0xAB gives "ab"
			// instead of "ffffffab".
			str = Integer.toHexString(b & 0xFF);
			if (str.length() == 1) {
				strbuf.append("0").append(str);
			} else {
				strbuf.append(str);
			}
		}

		StringBuffer sb = new StringBuffer(strbuf);

		for (int i = 0; i < sb.length(); i++) {
			if (i % 3 == 0) {
				sb.insert(i, ":");
			}
		}

		str = sb.toString().substring(1);

		return str;
	}

	/**
	 * Determines the current APN class name
	 * 
	 * @return APN name or "wifi" if wifi connected
	 */
	public static String getAccessPointName(Context context) {
		// Unlike getNetworkType, only TYPE_WIFI gives "wifi"; Ethernet and mobile connections
		// report their extra info, such as the APN name, trimmed, or "unknown" when it is null.
		// Any exception also gives "unknown".
		String name = "unknown";
		try {
			ConnectivityManager mConnectivityMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = mConnectivityMgr.getActiveNetworkInfo();

			if (info == null) {
				name = "unknown";
			} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				name = "wifi";
			} else {
				name = info.getExtraInfo();
				if (name == null) {
					name = "unknown";
				} else {
					name = name.trim();
				}
			}
		} catch (Exception e) {
			logger.warning("Cannot read ACCESSPOINT. Enable android.permission.ACCESS_NETWORK_STATE in your manifest.");
			name = "unknown";
		}
		return name;
	}

	public static String getScreenResolution(Context context) {
		String resolution = "Unknown";
		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();

			int widthPixels = dm.widthPixels;
			int heightPixels = dm.heightPixels;
			// The XOR swap puts the smaller side in widthPixels, so the output is "long*short" in
			// either orientation: 1920x1080 and 1080x1920 both give "1920*1080". Any exception
			// leaves "Unknown".
			if (widthPixels > heightPixels) {
				heightPixels = heightPixels ^ widthPixels;
				widthPixels = heightPixels ^ widthPixels;
				heightPixels = heightPixels ^ widthPixels;
			}
			resolution = heightPixels + "*" + widthPixels;
		} catch (Exception e) {
		}
		return resolution;
	}

	/**
	 * 获取设置电量
	 * 
	 * @return 返回跟据电池广播的余量计算出的电池电量
	 */
	public static int getBatteryLevel(Context context) {
		try {
			// Registering a null receiver for the sticky battery broadcast returns its last Intent
			// without registering anything. The raw EXTRA_LEVEL is returned, not scaled by
			// EXTRA_SCALE; a missing extra gives -1, and a null Intent throws inside the try and
			// also gives -1.
			return context
					.registerReceiver(null,
							new IntentFilter(Intent.ACTION_BATTERY_CHANGED))
					.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		} catch (Exception e) {
			logger.warning("Failed to obtain battery information, error:"
					+ e.getMessage());
			return -1;
		}
	}

	/**
	 * 获取设备内存使用率
	 * 
	 * @return
	 */
	public static double getUsedMemoryPercent(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		// Used share rounded to three decimals. Example: 1.5 GB available of 4 GB total is 37.5
		// free, 62.5 used, formatted "62.500" and parsed back to 62.5. A zero total gives 0
		// instead of dividing.
		if (memoryInfo.totalMem > 0) {
			double percent = 100D * (memoryInfo.availMem * 1D / memoryInfo.totalMem);
			double usedPercent = 100 - percent;
			// Locale.US keeps '.' as decimal separator so Double.valueOf can parse it
			String usedPercentDesc = String.format(Locale.US, "%.3f", usedPercent);
			return Double.valueOf(usedPercentDesc);
		} else {
			return 0;
		}
	}

	/**
	 * 获取当前app占用的内存
	 *
	 * @return
	 */
	public static String getAppMemory(Context context) {
		try {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);

			if (activityManager != null) {
				Debug.MemoryInfo[] memInfo = activityManager
						.getProcessMemoryInfo(new int[] { android.os.Process.myPid() });

				// getTotalPss reports kilobytes, so it is multiplied by 1024 to give the bytes
				// formatFileSize expects; only the first element is read because a single pid was
				// requested. Failures give "-".
				return Formatter.formatFileSize(context,
						memInfo[0].getTotalPss() * 1024L);
			}

		} catch (Exception e) {
			logger.warning("Failed to obtain memory information, error:"
					+ e.getMessage());
		}

		return "-";
	}

	/**
	 * 获取设备的运行内存大小
	 * 
	 * @return
	 */
	public static String getTotalMemory(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null) {
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo); // 将获取的内存信息写入memoryInfo
			return Formatter.formatFileSize(context, memoryInfo.totalMem); // 将获得的内存大小规格化
		} else {
			return "";
		}
	}

	/**
	 * 获取当前应用的cpu占用率
	 * 
	 * @return
	 */
	public static double getCpuUsage() {
		// Samples app and whole-system CPU ticks, sleeps 360 ms on the calling thread, samples
		// again and returns the app's share of the elapsed system ticks as a percentage. Example:
		// app ticks rise by 5 while system ticks rise by 40, giving 12.5. A zero system read in
		// either sample returns 0.
		long appTime1 = readAppCpuTime();
		long sysTime1 = readSystemCpuTime();
		try {
			Thread.sleep(360);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// The interrupt flag is restored, and the second sample is still taken.
			Thread.currentThread().interrupt();
		}
		long appTime2 = readAppCpuTime();
		long sysTime2 = readSystemCpuTime();
		logger.debug("appTime1: " + appTime1);
		logger.debug("sysTime1: " + sysTime1);
		logger.debug("appTime2: " + appTime2);
		logger.debug("sysTime2: " + sysTime2);
		if (sysTime1 == 0 || sysTime2 == 0) {
			return 0;
		}
		double appTimeDiff = Math.abs(appTime2 - appTime1);
		double sysTimeDiff = Math.abs(sysTime2 - sysTime1);
		return (appTimeDiff * 100) / sysTimeDiff;
	}

	/**
	 * Splits this process's /proc/<pid>/stat line on single spaces; indexes 13 to 16 are utime,
	 * stime, cutime and cstime in clock ticks, summed. A short line or a read failure gives 0.
	 */
	private static long readAppCpuTime() {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(
					new FileInputStream("/proc/" + android.os.Process.myPid() + "/stat")), 1000);
			String load = r.readLine();
			r.close();
			String[] cpuInfos = load.split(" ");
			if (cpuInfos != null && cpuInfos.length >= 16) {
				return Long.parseLong(cpuInfos[13]) + Long.parseLong(cpuInfos[14])
						+ Long.parseLong(cpuInfos[15]) + Long.parseLong(cpuInfos[16]);
			} else {
				return 0L;
			}
		} catch (IOException e) {
			return 0L;
		}
	}

	/**
	 * The first /proc/stat line begins "cpu" followed by two spaces, so splitting on one space
	 * leaves an empty token at index 1; indexes 2 to 8 are then user, nice, system, idle, iowait,
	 * irq and softirq, whose sum is the total tick count. A short line or read failure gives 0.
	 */
	private static long readSystemCpuTime() {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(
					new FileInputStream("/proc/stat")), 1000);
			String load = r.readLine();
			logger.debug("/proc/stat: " + load);
			r.close();
			String[] stats = load.split(" ");
			if (stats != null && stats.length >= 8) {
				return Long.parseLong(stats[2]) + Long.parseLong(stats[3])
						+ Long.parseLong(stats[4]) + Long.parseLong(stats[6])
						+ Long.parseLong(stats[5]) + Long.parseLong(stats[7])
						+ Long.parseLong(stats[8]);
			} else {
				return 0L;
			}
		} catch (IOException e) {
			return 0L;
		}
	}

	/**
	 * Joins primary and secondary ABI with a comma; CPU_ABI2 is read by reflection and stays empty
	 * when the read fails, giving for example "armeabi-v7a,".
	 */
	public static String getCpuAbi() {
		String cpuAbi2 = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			try {
				Field field = Build.class.getDeclaredField("CPU_ABI2");
				cpuAbi2 = (String) field.get(null);
			} catch (Exception e) {

			}
		}
		return Build.CPU_ABI + "," + cpuAbi2;
	}

	/**
	 * Drops the first two whitespace-separated words of the first /proc/cpuinfo line, typically
	 * the key and its colon, and joins the rest with a trailing space. Example: "Processor :
	 * AArch64 Processor rev 4" gives "AArch64 Processor rev 4 ". A read failure gives "".
	 */
	public static String getCpuInfo() {
		String cpuInfo = "";
		String[] words;
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(new FileInputStream("/proc/cpuinfo")), 8192);
			String firstLine = reader.readLine();
			reader.close();
			words = firstLine.split("\\s+");
			for (int i = 2; i < words.length; i++) {
				cpuInfo = cpuInfo + words[i] + " ";
			}
		} catch (IOException e) {

		}
		return cpuInfo;
	}

	/**
	 * 获取可用内存
	 * 
	 * @param context
	 * @return
	 */
	public static String getAvailableMemory(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);

		return Formatter.formatFileSize(context, memoryInfo.availMem);
	}

	/**
	 * 获得外部存储的可用空间大小，已转换为可阅读的形式
	 * 
	 * @param
	 * @return
	 */
	public static String getAvailableStorage(Context context) {
		// Free space on the primary external storage, as available blocks times block size; the
		// long getters need API 18 or later.
		File data = Environment.getExternalStorageDirectory();
		StatFs sf = new StatFs(data.getPath());
		long availableCount = sf.getAvailableBlocksLong();
		long size = sf.getBlockSizeLong();

		return Formatter.formatFileSize(context, availableCount * size);
	}

	/**
	 * 获取内部和外置存储可用空间总大小
	 * 
	 * @param context
	 * @return
	 */
	public static String getTotalStorage(Context context) {
		long totalSize = 0;
		StatFs sf = null;

		// Will return internal and external storage
		try {
			final StorageManager storageManager = (StorageManager) context
					.getSystemService(Context.STORAGE_SERVICE);
			// getVolumePaths is reached through reflection. The sum covers free space, not
			// capacity. A volume whose stats cannot be read is skipped; another exception ends the
			// loop and keeps the volumes already added, so 0 is possible.
			final String[] volumes = (String[]) StorageManager.class
					.getMethod("getVolumePaths").invoke(storageManager);
			for (int i = 0; i < volumes.length; i++) {
				final String volumeRoot = volumes[i];
				try {
					sf = new StatFs(volumeRoot);
				} catch (IllegalArgumentException e) {
					continue;
				}
				long size = 0;
				long availableCount = 0;
				// Before API 18 only the int getters exist; their results are widened to long
				// before multiplying, so the per-volume product does not overflow int.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					size = sf.getBlockSizeLong();
					availableCount = sf.getAvailableBlocksLong();
				} else {
					size = sf.getBlockSize();
					availableCount = sf.getAvailableBlocks();
				}
				totalSize = totalSize + availableCount * size;
			}
		} catch (Exception e) {
		}

		logger.info("Available Total Volumne(Internal && External) " + totalSize);
		return Formatter.formatFileSize(context, totalSize);
	}

	/**
	 * @param context
	 *            获得用户的当前位置 landscape,portrait
	 * @return
	 */
	public static String getOrientation(Context context) {
		String orientation = "";
		// Any value other than landscape or portrait, such as undefined, gives an empty string.
		int ori = context.getResources().getConfiguration().orientation;
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {// 横屏
			orientation = "landscape";
		} else if (ori == Configuration.ORIENTATION_PORTRAIT) {// 竖屏
			orientation = "portrait";
		}
		return orientation;
	}

	/**
	 * 获取GPS是否可用
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isGpsEnabled(Context context) {
		LocationManager lm = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		// The permission is checked for the package name reported by Agent, not the context's
		// package; without it false is returned and the provider is not queried.
		if (PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(
				Manifest.permission.ACCESS_FINE_LOCATION,
				Agent.getApplicationInformation().getPackageName())) {
			return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} else {
			return false;
		}
	}

	/**
	 * 方法描述： 生成随机id
	 * 
	 * @param value
	 * @return
	 */
	public static String generateId(String value) {
		// Hashes the current time in ms, value and a random digit 0 to 9, then keeps 16 characters
		// of the digest starting at index 8. A digest shorter than 24 characters, or any other
		// failure, gives "".
		String result = null;
		try {
			int randomDigit = CommonUtil.getRandom().nextInt(10);
			StringBuffer input = new StringBuffer("");
			input.append(System.currentTimeMillis());
			input.append(value);
			input.append(randomDigit);
			String digest = Md5Util.md5(input.toString());
			result = String.valueOf(digest.toCharArray(), 8, 16);
		} catch (Exception e) {
		}
		if (TextUtils.isEmpty(result)) {
			result = "";
		}
		return result;
	}

	/**
	 * 生成组合id
	 * 
	 * @param name
	 * @return
	 */
	public static String generateCompositeId(String name) {
		// Concatenates characters 8 to 15 of name with the last 12 characters of a random UUID,
		// giving 20 characters; name must be at least 16 characters long or substring throws.
		String uuid = UUID.randomUUID().toString();
		return name.substring(8, 16) + uuid.substring(uuid.length() - 12, uuid.length());
	}

	public static String generateUuid() {
		return UUID.randomUUID().toString();
	}

	public static void main(String[] args) {
		System.out.println(generateCompositeId("572C5040D50ECE542B6C54B69C50A2D87A82C1F5716A71D66FBCC01EDBCE3F34"));
	}

	/**
	 * 生成时间戳id
	 * 
	 * @return
	 */
	public static String generateTimeId() {
		String result = null;
		try {
			// Adds a random offset of 10 to 109 ms to the current time. Example: 1000000 plus
			// offset 57 gives "1000057".
			int offset = CommonUtil.getRandom().nextInt(100);
			offset += 10;
			result = Long.toString(System.currentTimeMillis() + offset);
		} catch (Exception e) {

		}

		if (TextUtils.isEmpty(result)) {
			result = "";
		}
		return result;
	}

	/**
	 * 判断手机是否root
	 * 
	 * @return
	 */
	public static boolean isRooted() {
		// Checks short-circuit in this order, so the su process is started only when neither the
		// build tags nor the file checks report root.
		return hasTestKeys() || hasSuBinary() || canExecuteSu();
	}

	/**
	 * 检测系统是否自带测试的key
	 *
	 * @return
	 */
	private static boolean hasTestKeys() {
		String buildTags = Build.TAGS;
		return null != buildTags && buildTags.contains("test-keys");
	}

	/**
	 * 检测是否存在su文件
	 * 
	 * @return
	 */
	private static boolean hasSuBinary() {
		try {
			// Returns true on the first listed path that exists; any exception ends the search
			// with false.
			String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
					"/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
					"/data/local/su"};
			for (String path : paths) {
				if ((new File(path)).exists()) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 检测是否能打开root管理 程序
	 * 
	 * @return
	 */
	private static boolean canExecuteSu() {
		Process p = null;
		try {
			// Ask "which" for an su binary and see if it prints a path...
			p = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = in.readLine();
			in.close();

			// Any output line, meaning which printed a path, counts as root; no output, or any
			// Throwable such as a missing which binary, gives false. The finally block destroys
			// the process in every case.
			return line != null;
		} catch (Throwable e) {
		} finally {
			if (p != null) {
				p.destroy();
			}
		}
		return false;
	}

	/**
	 * 返回设备号，依次由imei、mac、imsi或机型加时间戳的md5生成
	 * 
	 * @param context
	 * @return
	 */
	public static String getDeviceId2(Context context) {
		// Each source is MD5-hashed and 18 characters starting at index 7 are returned.
		// resolveImei ends with a random UUID fallback, so the later branches run only when it
		// returns six or fewer characters; the zero MAC fallback is 18 characters and passes the
		// MAC length test. Any exception, such as a digest shorter than 25 characters, gives "".
		String deviceId = null;

		try {
			String imei = DeviceInfo.resolveImei(context);
			if (null != imei && imei.length() > 6) {
				deviceId = Md5Util.md5(imei);

				return String.valueOf(deviceId.toCharArray(), 7, 18);
			}

			String mac = DeviceInfo.getMacAddress(context);
			if (null != mac && mac.length() >= 9) {
				deviceId = Md5Util.md5(mac);

				return String.valueOf(deviceId.toCharArray(), 7, 18);
			}

			String imsi = getImsi(context);
			if (null != imsi && imsi.length() != 0) {
				deviceId = Md5Util.md5(imsi);
				return String.valueOf(deviceId.toCharArray(), 7, 18);
			}

			// Hashing the model plus the current time gives a different id on every call.
			deviceId = Md5Util.md5(Build.MODEL + System.currentTimeMillis());
			return String.valueOf(deviceId.toCharArray(), 7, 18);
		} catch (Exception e) {
			deviceId = null;
		}

		if (TextUtils.isEmpty(deviceId)) {
			deviceId = "";
		}

		return deviceId;
	}

	private static final Logger logger = LoggerFactory.getLogger();

	public static void placeholder(Object obj, String msg) {
		// Intentionally does nothing.
	}

}
