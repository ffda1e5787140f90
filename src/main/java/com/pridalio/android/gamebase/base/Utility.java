/*
 * Static helpers for an Android app: looking up a resource ID by name, making random UUID strings,
 * hashing the app's signing certificate to Base64, opening a URL in a viewer, and searching a
 * class's public String fields by reflection. The methods share no state. NONE (0) is the failure
 * value of getResourceId and the value isNonZero tests against.
 */
package com.pridalio.android.gamebase.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import com.pridalio.android.gamebase.base.log.Logger;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Utility {

    /**
     * Zero is never a valid resource ID, so getResourceId returns it on failure.
     */
    public static final int NONE = 0;

    /**
     * Retrieves a resource ID from a resource name and the resource identifier.
     *
     * @param context The Context is necessary to get the package name and Resources.
     * @param name    The name of kind of resource ID.
     * @param type    The type of kind resource ID.
     * @return NONE(0) means fail.
     */
    public static int getResourceId(@NonNull Context context, @NonNull String name, @NonNull String type) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();

        // Without Resources or a package name there is nothing to search, so the method returns
        // NONE and skips getIdentifier.
        if (resources == null || TextUtils.isEmpty(packageName)) {
            return NONE;
        }

        if (null == name) {
            name = "";
        }

        // getIdentifier returns 0 on a miss, so that also yields NONE; name "app_name" with type
        // "string" gives R.string.app_name's ID if this package declares it.
        return resources.getIdentifier(name, type, packageName);
    }

    /**
     * Retrieves a UUID from randomUUID().
     *
     * @return String
     */
    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns the Base64 SHA digest of the signing certificate, or null if the package or
     * algorithm isn't found; with several signatures only the last hash survives, since each pass
     * overwrites keyHash.
     */
    public static String getKeyHash(Context context) {
        String keyHash = null;
        try {
            String packageName = context.getPackageName();
            Logger.d("Utility", "PackageName: " + packageName);

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                keyHash = Base64.encodeToString(messageDigest.digest(), 0);
                Logger.d("Utility", "KeyHash: " + keyHash);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return keyHash;
    }

    /**
     * Starts whatever activity handles ACTION_VIEW for the parsed URI; nothing thrown by
     * startActivity is caught here.
     */
    public static void openUrl(@NonNull Context context, @NonNull String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    public static boolean isNonZero(final int number) {
        return NONE != number;
    }

    /**
     * True when a public String field, read from an instance made by the no-argument constructor,
     * equals value; a class with public String A = "x" gives true for "x" and false for "y". A
     * class that fails to load or instantiate gives false.
     */
    public static boolean containsFieldValue(@NonNull final String className, @NonNull final String value) {
        Class<?> type;

        try {
            type = Class.forName(className);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("Utility", "ClassNotFoundException : " + className + " : " + e.getMessage());
            return false;
        }

        Object instance;

        try {
            instance = type.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("Utility", "An error occurred in instantiating new class instance. : " + e.getMessage());
            return false;
        }

        Field[] fields = type.getFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            // Only String-typed fields are compared; a field whose read throws is logged and
            // skipped so the scan goes on.
            if (field.getType() == String.class) {
                try {
                    Field stringField = type.getField(field.getName());
                    String fieldValue = (String) stringField.get(instance);
                    if (null != fieldValue && fieldValue.equals(value)) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e("Utility", "An error occurred casting field to String. : " + e.getMessage());
                }
            }
        }

        return false;
    }

}
