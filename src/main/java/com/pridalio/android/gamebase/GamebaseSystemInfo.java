/*
 * Holds process-wide app and device facts in one eagerly created singleton. The setters store app
 * identity values that LaunchingManager reads back when it builds its requests. The carrier and
 * country getters query the TelephonyManager through the stored application context, so they
 * return empty strings until initialize has run. The server address is static and volatile, so it
 * can be set before the instance is used and read from any thread.
 */
package com.pridalio.android.gamebase;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.pridalio.android.gamebase.base.DeviceInfo;

import java.util.Locale;

/**
 * App and device facts, and the platform-server address setting.
 */
public final class GamebaseSystemInfo {
    private static final GamebaseSystemInfo INSTANCE = new GamebaseSystemInfo();
    /** The platform server's WebSocket address (a setting; runs and tests point it at loopback). */
    private static volatile String serverUrl;

    private Context applicationContext;
    private String appId;
    private String appVersion;
    /**
     * Starts as the production zone, so isSandbox is false until another zone is set.
     */
    private String zoneType = GamebaseConfiguration.ZONE_TYPE_REAL;
    private String serverApiVersion;
    private String storeCode;

    private GamebaseSystemInfo() {
    }

    public static GamebaseSystemInfo getInstance() {
        return INSTANCE;
    }

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void initialize(Context context) {
        // Keeps the application context when there is one, so a short-lived activity is not held.
        // If getApplicationContext returns null, the given context is kept instead.
        applicationContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setZoneType(String zoneType) {
        this.zoneType = zoneType;
    }

    public String getZoneType() {
        return zoneType;
    }

    public void setServerApiVersion(String serverApiVersion) {
        this.serverApiVersion = serverApiVersion;
    }

    public String getServerApiVersion() {
        return serverApiVersion;
    }

    public void setStoreCode(String storeCode) {
        this.storeCode = storeCode;
    }

    public String getStoreCode() {
        return storeCode;
    }

    /**
     * Called by initialize; the single values above are what is read, so the whole configuration
     * is not kept.
     */
    public void setConfiguration(GamebaseConfiguration configuration) {
    }

    /**
     * Any zone but the production zone is the sandbox.
     */
    public boolean isSandbox() {
        // The comparison ignores case, so "REAL" also counts as production. A null zone type
        // counts as sandbox, because equalsIgnoreCase(null) is false.
        return !GamebaseConfiguration.ZONE_TYPE_REAL.equalsIgnoreCase(zoneType);
    }

    public String getDeviceLanguageCode() {
        return DeviceInfo.getLanguageCode();
    }

    private TelephonyManager telephony() {
        // Returns null before initialize; the carrier and country getters turn that into empty
        // strings.
        return applicationContext == null ? null
                : (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getCarrierCode() {
        TelephonyManager tm = telephony();
        return tm == null || tm.getSimOperator() == null ? "" : tm.getSimOperator();
    }

    public String getCarrierName() {
        TelephonyManager tm = telephony();
        return tm == null || tm.getSimOperatorName() == null ? "" : tm.getSimOperatorName();
    }

    public String getCountryCodeOfUSIM() {
        TelephonyManager tm = telephony();
        // The SIM country is upper-cased with the root locale, so no language-specific casing rule
        // changes the letters; for example, "us" becomes "US".
        return tm == null || tm.getSimCountryIso() == null ? "" : tm.getSimCountryIso().toUpperCase(Locale.ROOT);
    }

    public String getCountryCodeOfDevice() {
        // Country of the default locale, which can be an empty string.
        return Locale.getDefault().getCountry();
    }

    /**
     * The USIM country, else the device country.
     */
    public String getCountryCode() {
        String usim = getCountryCodeOfUSIM();
        // An empty USIM code covers no SIM, no telephony service and no initialize; all of these
        // fall back to the locale country.
        return usim.isEmpty() ? getCountryCodeOfDevice() : usim;
    }
}
