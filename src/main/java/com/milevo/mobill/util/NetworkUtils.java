package com.milevo.mobill.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Network Manager
 */
public class NetworkUtils {
    /**
     * SimCountryIso
     */
    private static String simCountryIso = null;

    private NetworkUtils() {
    }

    /**
     * Gets the locale.
     * 
     * @param context the context
     * @return the locale
     */
    public static String getLocale(Context context) {
        // Result is always non-empty and at most two characters. SIM country comes first, then the
        // default locale's country, then "ZZ". A longer value keeps only its first two characters.
        String locale = getSimCountry(context);

        // A null or empty SIM country counts as missing.
        if (ObjectUtils.isEmpty(locale)) {
            locale = Locale.getDefault().getCountry();

            if (ObjectUtils.isEmpty(locale)) {
                locale = "ZZ";
            } else if (locale.length() > 2) {
                locale = locale.substring(0, 2);
            }

        } else if (locale.length() > 2) {
            locale = locale.substring(0, 2);
        }

        return locale;
    }

    /**
     * Is network connected.
     * 
     * @param context the context
     * @return true, if network is connected
     */
    public static boolean isNetworkConnected(Context context) {
        boolean result = false;

        // Returns false when the service or an active network is unavailable.
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                result = networkInfo.isConnected();
            }
        }

        return result;
    }

    /**
     * Check current connection type if it is Wifi Connection
     * 
     * @param context the context
     * @return true, if Wifi is connected
     */
    public static boolean isWifiConnected(Context context) {
        boolean result = false;

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            // Checks the Wi-Fi network itself, not the active one, so it can be true while another
            // network carries traffic.
            NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                result = networkInfo.isConnected();
            }
        }

        return result;
    }

    /**
     * Gets the local ip address.
     *
     * @return the local ip address
     */
    public static String getLocalIpAddress() {
        // Returns the last non-loopback address across all interfaces in enumeration order, which
        // may be IPv6. Returns "N/A" when there is none or enumeration throws.
        String address = "N/A";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        address = inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            DebugLog.e(e, "%s", e.getMessage());
        }

        return address;
    }

    /**
     * Gets the sim country.
     * 
     * @param context the context
     * @return the sim country
     */
    private static String getSimCountry(Context context) {
        // Cached statically after the first lookup and never refreshed. An empty string is cached
        // as well; a null result is looked up again on the next call.
        if (simCountryIso == null) {
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            simCountryIso = telephonyManager.getSimCountryIso();
        }

        return simCountryIso;
    }

}
