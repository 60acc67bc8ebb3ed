/*
 * Collects device, network and carrier details in one lazily created shared instance.
 * initialize(Context) must run first: it fills the instance fields from the static Context-taking
 * readers. The no-argument getters and getEntireDeviceInfo only return those cached values, which
 * stay "" before then. getEntireDeviceInfo URL-encodes the cached values and joins them into a
 * "key=value; " string, adding a rooting flag worked out from file checks at call time. Static
 * permission checks sit alongside and need no initialization.
 */
package com.galvano.platform.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.log.JoypleLogger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class DeviceUtilsManager
{

	private final static String TAG = JoypleUtil.GetClassTagName(DeviceUtilsManager.class);

	/**
	 * The holder class is loaded on the first call, and JVM class initialization creates the
	 * single instance exactly once.
	 */
	public static DeviceUtilsManager GetInstance()
	{
		return DeviceUtilsManagerHolder.instance;
	}

	public final static int ANDROID_API_LEVEL = android.os.Build.VERSION.SDK_INT;
	public final static String ANDROID_SDK_VERSION = android.os.Build.VERSION.RELEASE;
	public final static String DEVICE_MODEL = android.os.Build.MODEL;

	public static final String OS_TYPE = "Android";
	/**
	 * isDeviceId rejects this value and the two patterns below, and also any value one char or
	 * shorter.
	 */
	private final static String EMPTY_DEVICE_ID = "-1";
	private final static String EMPTY_PHONE_NUMBER = "-1";
	private final static String BAD_ANDROID_ID_PATTERN = "9774d56d682e549c";
	private final static String BAD_DEVICE_ID_PATTERN = "000000000000000";
	private final static int BAD_DEVICE_ID_LENGTH = 1;
	private final static String MDN_KEY = "addr_mdn";
	private final static String FRIENDS_NAME_KEY = "addr_name";
	private final static String LOCAL_SAVE_JDID_KEY = "local_save_jdid_check";

	/**
	 * Goes between pairs in getEntireDeviceInfo. Values are URL-encoded, so a ';' inside a value
	 * becomes %3B and cannot split a pair.
	 */
	private static final String DEVICE_VALUE_MID_FIX = "; ";

	/**
	 * Written as the rooting= value.
	 */
	private static final int ROOTED = 1;
	private static final int NOT_ROOTED = 0;
	/**
	 * isRooted probes these paths; any one existing as a regular file counts as rooted.
	 */
	@SuppressLint("SdCardPath")
	final static String ROOTING_PATHS[] = { "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su",
			"/system/sd/xbin/su", "/system/bin/failsafe/su", "/system/app/SuperUser.apk", "/data/data/com.noshufou.android.su" };

	/**
	 * Set by initialize and left "" until then.
	 */
	private String deviceId = "";
	private String phoneNumber = "";
	private String joypleDeviceId = "";

	private String vendor = ""; // eg. SKT, KT, LGU
	private String locale = ""; // eg. kr, in, jp
	private String deviceLanguage = ""; // eg. ko, en, zh
	private String mcc = "";
	private String mnc = "";

	@SuppressWarnings("unused")
	private String ipAddress = "";

	/**
	 * Returns true at the first path that is an existing regular file; directories do not count.
	 * An empty array gives false.
	 */
	private boolean checkRootingFiles(String[] paths)
	{
		for (String path : paths)
		{
			File file = new File(path);
			if (file.exists() && file.isFile())
			{
				return true;
			}
		}
		return false;
	}

	public static String getDeviceLanguage(Context context)
	{
		// Only "zh" is looked at further. For it, the default locale string (such as "zh_CN" or
		// "zh_TW_#Hant") is checked instead of the bare code.
		String language = context.getResources().getConfiguration().locale.getLanguage();

		if (language.equals("zh"))
		{
			language = Locale.getDefault().toString();
		}

		// Simplified markers map to "zh" and traditional ones to "zt". Other codes, such as "ko",
		// come back unchanged.
		if (language.contains("CN") || language.contains("Hans") || language.contains("hans"))
		{
			return "zh";
		}
		else if (language.contains("TW") || language.contains("HK") || language.contains("Hant") || language.contains("hant"))
		{
			return "zt";
		}
		else
		{
			return language;
		}
	}

	private String getDeviceSerialNumber()
	{
		try
		{
			// Reads Build.SERIAL through reflection; any failure gives null.
			return (String) Build.class.getField("SERIAL").get(null);
		}
		catch (Exception ignored)
		{
		}
		return null;
	}

	@SuppressWarnings("unused")
	public static String getIpAddress()
	{
		// Stays "N/A" if nothing is found or a SocketException stops the scan.
		String nResult = "N/A";
		try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress())
					{
						if (nResult.equals("N/A") && !(inetAddress instanceof Inet4Address))// IPv6
						{
							continue;
						}
						else if (nResult.equals("N/A"))
						{
							nResult = inetAddress.getHostAddress().toString();
						}
						else
						{
							if (intf.getName().startsWith("eth"))
							{
								nResult = inetAddress.getHostAddress().toString();
							}
						}
					}
				}
			}
		}
		catch (SocketException e)
		{
		}
		return nResult;
	}

	public static String getJoypleDeviceId(Context context)
	{
		// A rejected ANDROID_ID becomes ""; the singleton is used only to reach the private check.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		boolean isDeviceId = GetInstance().isDeviceId(androidId);

		if (!isDeviceId)
		{
			androidId = "";
		}

		return androidId;
	}

	public static String getLocale(Context context)
	{
		TelephonyManager telephonyManager;

		try
		{
			// A failed service lookup is rethrown as a RuntimeException carrying only the message.
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.getMessage());
		}
		// Lowercases the network country ISO, so "KR" becomes "kr".
		return telephonyManager.getNetworkCountryIso().toLowerCase();
	}

	public static String getMcc(Context context)
	{
		String mcc = "";
		try
		{
			// The SIM operator code is split at index 3: "45005" gives mcc "450" here and mnc "05"
			// in getMnc. A shorter or empty code throws inside the try, and the result stays "".
			String networkOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
			if (networkOperator != null)
			{
				mcc = networkOperator.substring(0, 3);
			}
		}
		catch (Exception ex)
		{

		}
		return mcc;
	}

	public static String getMnc(Context context)
	{
		String mnc = "";
		try
		{
			String networkOperator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
			if (networkOperator != null)
			{
				mnc = networkOperator.substring(3);
			}
		}
		catch (Exception ex)
		{

		}

		return mnc;
	}

	public static String getVendor(Context context)
	{
		TelephonyManager telephonyManager;

		try
		{
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.getMessage());
		}
		// Same failure handling as getLocale.
		return telephonyManager.getNetworkOperatorName();
	}

	@SuppressWarnings("unused")
	private boolean isDeviceId(String value)
	{
		return !ObjectUtils.isEmpty(value) && (value.length() > BAD_DEVICE_ID_LENGTH) && !value.equals(BAD_DEVICE_ID_PATTERN)
				&& !value.equals(EMPTY_DEVICE_ID) && !value.equals(BAD_ANDROID_ID_PATTERN);
	}

	public static boolean isExistPermission(Context context, String permission)
	{
		try
		{
			// Checks the permissions requested in the manifest, not whether they are granted. A
			// missing package gives false.
			String[] permissions = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;

			for (String p : permissions)
			{
				if (p.compareTo(permission) == 0) return true;
			}
			return false;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return false;
	}

	private boolean isPhoneNumber(String phoneNumber)
	{
		if (phoneNumber == null) return false;
		// Matches the whole string: "01", then 0, 1 or 6-9, then 7 or 8 digits. "01012345678"
		// matches.
		String korCellPhoneRegexString = "^01(?:0|1|[6-9])(\\d{7}|\\d{8})";
		return Pattern.matches(korCellPhoneRegexString, phoneNumber);
	}

	public static boolean isValidPermission(Context context, String permission)
	{
		if (context == null) return false;

		// Counts a grant to either the calling process or this one.
		if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return true;

		return false;
	}

	public static boolean isValidPermissions(Context context, List<String> permissions)
	{
		if (context == null) return false;

		// Null or empty lists give false; otherwise true only when every entry is granted.
		if (permissions == null || permissions.isEmpty()) return false;

		for (String permission : permissions)
			if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;

		return true;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public String getEntireDeviceInfo()
	{
		// Built from cached fields, so initialize must run first.
		StringBuilder builder = new StringBuilder();

		String encodedSdkVersion = "2.25.2";
		String encodedUdid = getDeviceId();
		String encodedJdId = getJoypleDeviceId();
		String encodedMdn = getPhoneNumber();
		// Reports "Cloud" for the cloud market value and "Android" otherwise.
		String encodedDeviceOs = (JoypleGameInfoManager.GetInstance().getMarket() == Market.FACEBOOK_CLOUD) ? "Cloud" : OS_TYPE;
		String encodedDeviceOsVersion = ANDROID_SDK_VERSION;
		String encodedDeviceName = DEVICE_MODEL;
		String encodedCarrierName = getVendor();
		String encodedLocale = getLocale();
		String encodedJoypleLanguage = JoypleGameInfoManager.GetInstance().getJoypleLanguage();

		// UTF-8 is always available, so the catch should not run. If it did, values after the
		// failing one would stay unencoded.
		try
		{
			encodedSdkVersion = URLEncoder.encode(encodedSdkVersion, "UTF-8");
			encodedUdid = URLEncoder.encode(encodedUdid, "UTF-8");
			encodedJdId = URLEncoder.encode(encodedJdId, "UTF-8");
			encodedMdn = URLEncoder.encode(encodedMdn, "UTF-8");
			encodedDeviceOs = URLEncoder.encode(encodedDeviceOs, "UTF-8");
			encodedDeviceOsVersion = URLEncoder.encode(encodedDeviceOsVersion, "UTF-8");
			encodedDeviceName = URLEncoder.encode(encodedDeviceName, "UTF-8");
			encodedCarrierName = URLEncoder.encode(encodedCarrierName, "UTF-8");
			encodedLocale = URLEncoder.encode(encodedLocale, "UTF-8");
			encodedJoypleLanguage = URLEncoder.encode(encodedJoypleLanguage, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{

		}

		// The output looks like "sdk-version=2.25.2; platform-device-type=1; udid=...; ... ;
		// language=ko", with rooting=1 or 0 computed now.
		builder.append("sdk-version=" + encodedSdkVersion).append(DEVICE_VALUE_MID_FIX).append("platform-device-type=1").append(DEVICE_VALUE_MID_FIX)
				.append("udid=" + encodedUdid).append(DEVICE_VALUE_MID_FIX).append("jdid=" + encodedJdId).append(DEVICE_VALUE_MID_FIX).append("mdn=" + encodedMdn)
				.append(DEVICE_VALUE_MID_FIX).append("os=" + encodedDeviceOs).append(DEVICE_VALUE_MID_FIX).append("os-version=" + encodedDeviceOsVersion)
				.append(DEVICE_VALUE_MID_FIX).append("device=" + encodedDeviceName).append(DEVICE_VALUE_MID_FIX).append("rooting=" + (isRooted() ? ROOTED : NOT_ROOTED))
				.append(DEVICE_VALUE_MID_FIX).append("carrier=" + encodedCarrierName).append(DEVICE_VALUE_MID_FIX).append("locale=" + encodedLocale)
				.append(DEVICE_VALUE_MID_FIX).append("language=" + encodedJoypleLanguage);

		return builder.toString();
	}

	public String getLocalIpAddress()
	{
		return this.ipAddress;
	}

	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	public boolean hasDeviceId()
	{
		// True only after initialize stored an ANDROID_ID that isDeviceId accepted.
		return deviceId != null && deviceId.length() > 0;
	}

	public boolean hasPhoneNumber()
	{
		return phoneNumber != null && phoneNumber.length() > 0;
	}

	public void initialize(Context context)
	{
		// deviceId and joypleDeviceId both get the same filtered ANDROID_ID.
		this.deviceId = getJoypleDeviceId(context);
		this.joypleDeviceId = getJoypleDeviceId(context);
		this.ipAddress = getIpAddress();
		this.deviceLanguage = getDeviceLanguage(context);
		this.mcc = getMcc(context);
		this.mnc = getMnc(context);
		// getVendor and getLocale can throw RuntimeException. Fields assigned above stay set, but
		// later ones, and the log line, are skipped.
		this.vendor = getVendor(context);
		this.locale = getLocale(context);

		JoypleLogger.i(TAG + "%s", "has been initialized.");
	}

	/**
	 * Probes the file system again on every call; the result is not cached.
	 */
	public boolean isRooted()
	{
		JoypleLogger.d(TAG + "Check Rooting or not");
		return checkRootingFiles(ROOTING_PATHS);
	}

	public String getJoypleDeviceId()
	{
		return joypleDeviceId;
	}

	public String getLocale()
	{
		return locale;
	}

	public String getMcc()
	{
		return mcc;
	}

	public String getMnc()
	{
		return mnc;
	}

	public String getVendor()
	{
		return vendor;
	}

	public String getDeviceLanguage()
	{
		return deviceLanguage;
	}

	/**
	 * Holds the instance so creation waits for the first GetInstance call.
	 */
	private static final class DeviceUtilsManagerHolder
	{
		public static final DeviceUtilsManager instance = new DeviceUtilsManager();
	}
}
