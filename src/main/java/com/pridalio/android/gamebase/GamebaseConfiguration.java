/*
 * Holds an immutable snapshot of the game's SDK settings, collected through the nested Builder.
 * The builder gathers optional values through chained setters, and build passes the builder to the
 * private constructor. That constructor copies the values, normalizes the zone type and packs the
 * three popup flags into one UIPopupConfiguration. Setters may be called in any order and more
 * than once; the last value set is the one kept.
 */
package com.pridalio.android.gamebase;

/**
 * The game's settings for the SDK, made with the Builder. The builder never sets the server API
 * version, so it keeps its default; an empty zone type means the production zone.
 */
public class GamebaseConfiguration {
    public static final String DEFAULT_SERVER_API_VERSION = "v1.0";
    public static final String ZONE_TYPE_REAL = "real";

    private final String appId;
    private final String appVersion;
    private final String zoneType;
    private final String serverApiVersion;
    private final String storeCode;
    private final String fcmSenderId;
    private final String displayLanguageCode;
    private final UIPopupConfiguration uiPopupConfiguration;

    private GamebaseConfiguration(Builder builder) {
        appId = builder.appId;
        appVersion = builder.appVersion;
        // A null or empty zone type becomes "real". For example, setZoneType("") and never calling
        // setZoneType both give getZoneType() == "real", while a value such as "alpha" is kept as
        // given.
        zoneType = builder.zoneType == null || builder.zoneType.isEmpty() ? ZONE_TYPE_REAL : builder.zoneType;
        serverApiVersion = DEFAULT_SERVER_API_VERSION;
        storeCode = builder.storeCode;
        fcmSenderId = builder.fcmSenderId;
        displayLanguageCode = builder.displayLanguageCode;
        // The popup flags are unassigned booleans in the builder, so they default to false. Each
        // popup stays off unless its enable method is called with true.
        uiPopupConfiguration = new UIPopupConfiguration(builder.enablePopup, builder.enableLaunchingStatusPopup,
                builder.enableBanPopup);
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getZoneType() {
        return zoneType;
    }

    public String getServerApiVersion() {
        return serverApiVersion;
    }

    public String getStoreCode() {
        return storeCode;
    }

    public String getDisplayLanguageCode() {
        return displayLanguageCode;
    }

    public UIPopupConfiguration getUIPopupConfiguration() {
        return uiPopupConfiguration;
    }

    /**
     * Three popup switches that are fixed once built. Its constructor is package-private, so code
     * outside this package gets instances only through getUIPopupConfiguration.
     */
    public static class UIPopupConfiguration {
        public final boolean enablePopup;
        public final boolean enableLaunchingStatusPopup;
        public final boolean enableBanPopup;

        UIPopupConfiguration(boolean enablePopup, boolean enableLaunchingStatusPopup, boolean enableBanPopup) {
            this.enablePopup = enablePopup;
            this.enableLaunchingStatusPopup = enableLaunchingStatusPopup;
            this.enableBanPopup = enableBanPopup;
        }
    }

    /**
     * appId and appVersion are required by the constructor and cannot change afterwards. Every
     * other setting is optional, and each setter returns this so calls can be chained.
     */
    public static class Builder {
        private final String appId;
        private final String appVersion;
        private String zoneType;
        private String storeCode;
        private String fcmSenderId;
        private String displayLanguageCode;
        private boolean enablePopup;
        private boolean enableLaunchingStatusPopup;
        private boolean enableBanPopup;

        public Builder(String appId, String appVersion) {
            this.appId = appId;
            this.appVersion = appVersion;
        }

        public Builder setZoneType(String zoneType) {
            this.zoneType = zoneType;
            return this;
        }

        public Builder enablePopup(boolean enable) {
            this.enablePopup = enable;
            return this;
        }

        public Builder enableLaunchingStatusPopup(boolean enable) {
            this.enableLaunchingStatusPopup = enable;
            return this;
        }

        public Builder enableBanPopup(boolean enable) {
            this.enableBanPopup = enable;
            return this;
        }

        public Builder setStoreCode(String storeCode) {
            this.storeCode = storeCode;
            return this;
        }

        public Builder setFCMSenderId(String fcmSenderId) {
            this.fcmSenderId = fcmSenderId;
            return this;
        }

        public Builder setDisplayLanguageCode(String displayLanguageCode) {
            this.displayLanguageCode = displayLanguageCode;
            return this;
        }

        /**
         * Each call makes a new configuration from the builder's current values. Changing the
         * builder afterwards does not alter configurations already built, so one builder can
         * produce several.
         */
        public GamebaseConfiguration build() {
            return new GamebaseConfiguration(this);
        }
    }
}
