/*
 * Static helpers that read country, language, OS level, locale and carrier from the telephony
 * service and the default Locale, and check free disk space with StatFs. The telephony lookup
 * swallows exceptions and returns null. getCountryCode and getMobileCountry then fall back to ZZ,
 * and getMobileCarrier to an empty string.
 */
package com.nhn.smartdl;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.math.BigInteger;
import java.util.Locale;

public class SmartDLClient {

	private static final String TAG = "SmartDLClient";

	private static boolean isNullOrEmpty(String target) {
		return target == null || target.equals("");
	}

	/**
	 * Tries the SIM country (upper-cased), then the default locale's country, then ZZ. For
	 * example, with no SIM and a locale of plain "en" with no country, the result is ZZ.
	 */
	public static String getCountryCode(Context context) {
		String countryCode = getSimCountry(context);
		if (isNullOrEmpty(countryCode)) {
			countryCode = Locale.getDefault().getCountry();
			if (isNullOrEmpty(countryCode)) {
				countryCode = "ZZ";
			}
		}

		return countryCode;
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getOsVersion() {
		// SDK level as a decimal string, for example "33".
		return Build.VERSION.SDK_INT + "";
	}

	/**
	 * The current locale of this device. For example, "en_US" for US or "ko_KR" for Korean.
	 */
	public static String getLocale() {
		return Locale.getDefault().toString();
	}

	private static String getSimCountry(Context context) {
		String country = null;
		TelephonyManager telephonyManager = getTelephonyManager(context);
		if (telephonyManager == null) {
			return country;
		}

		// May be empty without a SIM, and callers treat "" like null. Locale.US keeps upper-casing
		// independent of the device language, so "kr" becomes "KR".
		country = telephonyManager.getSimCountryIso();
		if (country == null) {
			return country;
		}

		return country.toUpperCase(Locale.US);
	}

	/**
	 * Unlike getCountryCode, this has no locale fallback.
	 */
	public static String getMobileCountry(Context context) {
		String countryCode = getSimCountry(context);
		if (isNullOrEmpty(countryCode)) {
			countryCode = "ZZ";
		}

		return countryCode;
	}

	public static String getMobileCarrier(Context context) {
		TelephonyManager telephonyManager = getTelephonyManager(context);

		if (telephonyManager == null) {
			return "";
		}

		return telephonyManager.getNetworkOperatorName();
	}

	private static TelephonyManager getTelephonyManager(Context context) {
		TelephonyManager telephonyManager = null;

		try {
			telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
		} catch (Exception e) {
			// ignored; null is returned
		}
		return telephonyManager;
	}

	/**
	 * Check whether the {@code absoluteFilePath} has the available free space for willDownloadBytes.
	 * 
	 * @return true : have free space. false : not have free space.
	 */
	public static boolean canDownloadToDisk(String absoluteFilePath, long willDownloadBytes) {

		long availableSpace = getAvailableSpace(absoluteFilePath);

		Log.i(TAG, String.format("Download bytes / Available bytes : %d / %d", willDownloadBytes, availableSpace));

		// The comparison is strict, so 4096 bytes free for a 4096-byte download returns false.
		return availableSpace > willDownloadBytes;
	}

	/**
	 * Get Available space of {@code absoluteFilePath}.
	 * 
	 * @return Available bytes
	 */
	public static long getAvailableSpace(String absoluteFilePath) {
		StatFs fsInfo = getStats(absoluteFilePath);

		long availableBlocks;
		long blockSize;

		// API 18 added the long getters. Older devices use the int versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			availableBlocks = fsInfo.getAvailableBlocks();
			blockSize = fsInfo.getBlockSize();
		} else {
			availableBlocks = fsInfo.getAvailableBlocksLong();
			blockSize = fsInfo.getBlockSizeLong();
		}

		Log.i(TAG, String.format("Available blocks * block size : %d * %d", availableBlocks, blockSize));

		// The product is computed as a BigInteger, for example 1000 blocks times 4096 bytes gives
		// 4,096,000. longValue then keeps the low 64 bits.
		return BigInteger.valueOf(availableBlocks).multiply(
				BigInteger.valueOf(blockSize)).longValue();
	}

	private static StatFs getStats(String absoluteFilePath) {
		// StatFs throws IllegalArgumentException for a path it cannot stat, and nothing here
		// catches it.
		return new StatFs(absoluteFilePath);
	}
}
