/*
 * Static helpers that read package details and build device and signing fingerprints.
 * getDeviceIdentifierId joins ANDROID_ID with the build serial, read by reflection, and hashes the
 * result through sha1hash and hashWithAlgorithm into lowercase hex. getKeyHash digests the signing
 * certificate and returns it in Base64. Failures are logged or swallowed and become null or an
 * empty string instead of being thrown.
 */
package com.milevo.mobill.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The Class ApplicationUtils.
 */
public class ApplicationUtils {

    /**
     * The Constant TAG.
     */
    private static final String TAG = "[ApplicationManager]";

    /**
     * The Constant HASH_ALGORITHM_SHA1.
     */
    private static final String HASH_ALGORITHM_SHA1 = "SHA-1";

    /**
     * Gets the android manifest meta data.
     *
     * @param context the context
     * @return the android manifest meta data
     */
    public static Bundle getAndroidManifestMetaData(Context context) {
        // Stays null when the lookup throws NameNotFoundException, so callers must handle a null
        // Bundle.
        Bundle bundle = null;

        try {
            bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.e(e, "%s", e.getMessage());
        }

        return bundle;
    }

    public static String getDeviceIdentifierId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        String hash = null;
        // Without ANDROID_ID the result is null; a missing serial only adds an empty string to the
        // input.
        if (androidId != null) {
            hash = sha1hash(androidId + getDeviceSerialNumber());
        }
        return hash;
    }

    public final static String getKeyHash(final Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            // Returns inside the first pass, so only the first signature is hashed; with none, the
            // empty string is returned.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.d("getKeyHas Error:%s", e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            DebugLog.d("getKeyHas Error:%s", e.getMessage());
        }
        return "";
    }

    private static String getDeviceSerialNumber() {
        try {
            // Any failure to read the field gives an empty string.
            return (String) Build.class.getField("SERIAL").get(null);
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String sha1hash(String val) {
        return hashWithAlgorithm(HASH_ALGORITHM_SHA1, val);
    }

    private static String hashWithAlgorithm(String algorithm, String data) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        digest.update(data.getBytes());
        byte[] messageDigest = digest.digest();
        StringBuilder hexString = new StringBuilder();

        // Each byte becomes two hex digits from its high and low nibble, masked so the sign does
        // not spread: 0xA3 (-93) gives "a3", and a 20-byte SHA-1 digest gives 40 characters.
        for (byte i : messageDigest) {
            hexString.append(Integer.toHexString((i >> 4) & 0x0f));
            hexString.append(Integer.toHexString((i >> 0) & 0x0f));
        }
        return hexString.toString();
    }
}
