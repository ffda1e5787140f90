package com.pridalio.android.gamebase.base.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pridalio.android.gamebase.base.JsonUtil;
import com.pridalio.android.gamebase.base.Preconditions;
import com.pridalio.android.gamebase.base.log.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

@SuppressWarnings("unused")
public final class AuthProviderConfiguration {
    public static final String LOG_TAG = "GAMEBASE";

    public static final String DISPLAY_LANGUAGE = "displayLanguage";
    public static final String LAUNCHING_APP_IDP = "launching.app.idP";
    public static final String LAUNCHING_TCGB_CLIENT_REMOTE_SETTINGS = "launching.tcgbClient.remoteSettings";
    public static final String SDK = "sdk";
    public static final String RUNTIME_IDP_EXTRA_PARAMS = "runtime.idP.extraParams";
    public static final String USER_ADDITIONAL_INFO = "user.additionalInfo";

    public static final String APP_NAME = "appName";
    public static final String DEVICE_LANGUAGE_CODE = "deviceLanguageCode";
    public static final String DISPLAY_LANGUAGE_CODE = "displayLanguageCode";
    public static final String ZONE_TYPE = "zoneType";
    public static final String IS_DEBUG_MODE = "isDebugMode";
    public static final String GUEST_ACCESS_TOKEN = "guestAccessToken";
    public static final String IS_SANDBOX = "isSandbox";

    private final Map<String, Object> data = new HashMap<>();

    private final String providerName;

    public AuthProviderConfiguration(@NonNull String providerName,
                                     @NonNull Map<String, Object> sdkData,
                                     @NonNull Map<String, Object> launchingAppIdpData,
                                     @Nullable Map<String, Object> tcgbClientRemoteData) {
        // The setters below skip null maps, so a missing section leaves its key absent rather than
        // storing null.
        Preconditions.checkNotNull(providerName, "providerName");

        this.providerName = providerName;

        setSdk(sdkData);
        setLaunchingAppIdp(launchingAppIdpData);

        setLaunchingTcgbClientRemoteSettings(tcgbClientRemoteData);
    }

    /**
     * Returns the live map. Writes through it change what every getter returns.
     */
    @NonNull
    public Map<String, Object> getData() {
        return data;
    }

    /**
     * Skips null values and null or empty keys. A key equal to a section constant, such as "sdk",
     * replaces that whole section.
     */
    public void putIfValid(String key, Object value) {
        if (value == null) {
            return;
        }

        if (key == null || key.isEmpty()) {
            return;
        }

        data.put(key, value);
    }

    /**
     * Set extra parameter object
     *
     * @param extraParams the extra parameters that SDK can request additionally
     */
    public void setRuntimeExtraParams(Map<String, Object> extraParams) {
        if (extraParams == null) {
            return;
        }

        data.put(RUNTIME_IDP_EXTRA_PARAMS, extraParams);
    }

    /**
     * Return extra parameter object
     *
     * @return extra parameter dictionary for runtime that SDK can request additionally
     */
    @Nullable
    public Map<String, Object> getRuntimeExtraParams() {
        return (Map<String, Object>) data.get(RUNTIME_IDP_EXTRA_PARAMS);
    }

    /**
     * @param userAdditionalInfo additional information supplied by the game
     */
    public void setUserAdditionalInfo(Map<String, Object> userAdditionalInfo) {
        if (userAdditionalInfo == null) {
            return;
        }

        data.put(USER_ADDITIONAL_INFO, userAdditionalInfo);
    }

    /**
     * Get additional information
     *
     * @return additional information supplied by the game
     */
    @Nullable
    public Map<String, Object> getUserAdditionalInfo() {
        return (Map<String, Object>) data.get(USER_ADDITIONAL_INFO);
    }

    public void setLaunchingAppIdp(Map<String, Object> launchingAppIdp) {
        if (launchingAppIdp == null) {
            return;
        }

        data.put(LAUNCHING_APP_IDP, launchingAppIdp);
    }

    /**
     * You can get the IdP console's information
     *
     * @return idp console info : clientId, clientSecret and additional
     * **/
    public @Nullable Map<String, Object> getLaunchingAppIdp() {
        return (Map<String, Object>) data.get(LAUNCHING_APP_IDP);
    }

    public void setLaunchingTcgbClientRemoteSettings(Map<String, Object> launchingTcgbClientRemoteSettings) {
        if (launchingTcgbClientRemoteSettings == null) {
            return;
        }

        data.put(LAUNCHING_TCGB_CLIENT_REMOTE_SETTINGS, launchingTcgbClientRemoteSettings);
    }

    /**
     * Get the clientId which issued from social network server
     *
     * @return a idp clientId
     */
    public @Nullable String getClientId() {
        // The instanceof check matters because putIfValid or getData can store any Object under
        // this key.
        if (data.get(LAUNCHING_APP_IDP) != null && (data.get(LAUNCHING_APP_IDP) instanceof Map)) {
            Map<String, Object> launchingAppIdp = (Map<String, Object>) data.get(LAUNCHING_APP_IDP);
            return (String) launchingAppIdp.get("clientId");
        }
        return null;
    }

    public void setSdk(Map<String, Object> sdkData) {
        if (sdkData == null) {
            return;
        }

        data.put(SDK, sdkData);
    }


    /**
     * Get the clientSecret which issued from social network server
     *
     * @return a idp clientSecret
     */
    public @Nullable String getClientSecret() {
        if (data.get(LAUNCHING_APP_IDP) != null && (data.get(LAUNCHING_APP_IDP) instanceof Map)) {
            Map<String, Object> launchingAppIdp = (Map<String, Object>) data.get(LAUNCHING_APP_IDP);
            return (String) launchingAppIdp.get("clientSecret");
        }
        return null;
    }

    /**
     * Get the additional information configured in the IdP console
     *
     * @return additional information parsed from the console's "additional" JSON string
     */
    public @Nullable Map<String, Object> getAdditionalInfo() {
        if (data.get(LAUNCHING_APP_IDP) != null && (data.get(LAUNCHING_APP_IDP) instanceof Map)) {
            Map<String, Object> launchingAppIdp = (Map<String, Object>) data.get(LAUNCHING_APP_IDP);

            // "additional" holds a JSON object encoded as a string: "{\"scope\":\"email\"}" gives
            // a map with scope=email. Invalid JSON or a missing field is logged and yields null.
            String additional = (String) launchingAppIdp.get("additional");
            try {
                return JsonUtil.toMap(additional);
            } catch (JSONException e) {
                Logger.e("AuthProviderConfiguration", "Launching Idp Console Additional Information is invalid.");
                Logger.e("AuthProviderConfiguration", e.toString());
            } catch (NullPointerException e) {
                Logger.e("AuthProviderConfiguration", "Launching Idp Console doesn't have \"additional\" field.");
                Logger.e("AuthProviderConfiguration", e.toString());
            }
        }
        return null;
    }

    /**
     * Get server remote settings
     *
     * @return remote settings map that related with logger
     */
    public @Nullable Map<String, Object> getRemoteSettings() {
        return (Map<String, Object>) data.get(LAUNCHING_TCGB_CLIENT_REMOTE_SETTINGS);
    }

    /**
     * Get log settings :  remote settings map that related with logger
     *
     * @return log settings from remote settings
     */
    public @Nullable Map<String, Object> getLogSettings() {
        // Reads the "log" entry nested inside remote settings: {log={level=DEBUG}} yields
        // {level=DEBUG}.
        if (data.get(LAUNCHING_TCGB_CLIENT_REMOTE_SETTINGS) != null && (data.get(LAUNCHING_TCGB_CLIENT_REMOTE_SETTINGS) instanceof Map)) {
            Map<String, Object> remoteSettings = (Map<String, Object>) data.get(LAUNCHING_TCGB_CLIENT_REMOTE_SETTINGS);

            return remoteSettings == null ? null : (Map<String, Object>) remoteSettings.get("log");
        }
        return null;
    }

    /**
     * Get SDK information
     *
     * @return SDK information map
     */
    @Nullable
    public Map<String, Object> getSdk() {
        return (Map<String, Object>) data.get(SDK);
    }

    /**
     * Get game App name
     *
     * @return appName parsed from SDK information
     */
    public @Nullable
    String getAppName() {
        // Every SDK getter has this shape: the value comes from the "sdk" section and is null when
        // that section is absent.
        if (data.get(SDK) != null && (data.get(SDK) instanceof Map)) {
            Map<String, Object> sdk = (Map<String, Object>) data.get(SDK);

            return (String) sdk.get(APP_NAME);
        }
        return null;
    }

    /**
     * Get device language code
     *
     * @return  device language code
     */
    public @Nullable
    String getDeviceLanguageCode() {
        if (data.get(SDK) != null && (data.get(SDK) instanceof Map)) {
            Map<String, Object> sdk = (Map<String, Object>) data.get(SDK);

            return (String) sdk.get(DEVICE_LANGUAGE_CODE);
        }
        return null;
    }


    /**
     * Get display language code
     */
    public @Nullable
    String getDisplayLanguageCode() {
        if (data.get(SDK) != null && (data.get(SDK) instanceof Map)) {
            Map<String, Object> sdk = (Map<String, Object>) data.get(SDK);

            return (String) sdk.get(DISPLAY_LANGUAGE_CODE);
        }
        return null;
    }


    /**
     * Get zone type
     *
     * @return zone type parsed from SDK information
     */
    public @Nullable
    String getZoneType() {
        if (data.get(SDK) != null && (data.get(SDK) instanceof Map)) {
            Map<String, Object> sdk = (Map<String, Object>) data.get(SDK);

            return (String) sdk.get(ZONE_TYPE);
        }
        return null;
    }

    /**
     * Get guest access token
     *
     * @return guest access token parsed from SDK information
     */
    public @Nullable
    String getGuestAccessToken() {
        if (data.get(SDK) != null && (data.get(SDK) instanceof Map)) {
            Map<String, Object> sdk = (Map<String, Object>) data.get(SDK);

            return (String) sdk.get(GUEST_ACCESS_TOKEN);
        }
        return null;
    }

    /**
     * Expects the SDK section to hold a Boolean under isSandbox once the section is set. With no
     * SDK section the result is false.
     */
    public boolean isSandbox() {
        if (data.get(SDK) != null && (data.get(SDK) instanceof Map)) {
            Map<String, Object> sdk = (Map<String, Object>) data.get(SDK);

            return (Boolean) sdk.get(IS_SANDBOX);
        }
        return false;
    }

    /**
     * Expects the SDK section to hold a Boolean under isDebugMode once the section is set. With no
     * SDK section the result is false.
     */
    public boolean isDebugMode() {

        if (data.get(SDK) != null && (data.get(SDK) instanceof Map)) {
            Map<String, Object> sdk = (Map<String, Object>) data.get(SDK);

            return (Boolean) sdk.get(IS_DEBUG_MODE);
        }
        return false;
    }

    public String getProviderName() {
        return providerName;
    }



    /**
     * Merge the IdP console's additional information into the user's additional information.
     * Console values win on duplicate keys.
     *
     * @return final from joining additionalInfo and user additional info.
     */
    public Map<String, Object> getFullAdditionalInfo() {
        // Both sources are copied into a new map, so the stored sections are never modified. The
        // result is empty, not null, when neither source exists. Example: console {a=1} and user
        // {a=2} give {a=1}.
        Map<String, Object> additionalInfo = getAdditionalInfo();
        Map<String, Object> runtimeData = getUserAdditionalInfo();
        Map<String, Object> resultData = runtimeData != null ? new HashMap(runtimeData) : new HashMap();

        if (additionalInfo != null) {
            resultData.putAll(additionalInfo);
        }
        return resultData;
    }

    /**
     * Merge the user's additional information into the IdP console's additional information.
     * User values win on duplicate keys.
     *
     * @return final from joining additionalInfo and user additional info.
     */
    public Map<String, Object> getCombinedInfo() {
        // Example: console {a=1} and user {a=2} give {a=2}. Like getFullAdditionalInfo, both
        // sources are copied and the result is never null.
        Map<String, Object> additionalInfo = getAdditionalInfo();
        Map<String, Object> extraParamsInfo = getUserAdditionalInfo();

        Map<String, Object> combinedInfo = additionalInfo != null ? new HashMap<>(additionalInfo) : new HashMap<String, Object>();

        if (extraParamsInfo != null){
            combinedInfo.putAll(extraParamsInfo);
        }

        return combinedInfo;
    }

    @Override
    public String toString() {
        // Stays null, and is returned as null, when data cannot be converted to JSON.
        String jsonString = null;
        try {
            jsonString = JsonUtil.toJSONObject(data).toString();
        } catch (JSONException e) {
        }


        return jsonString;
    }


}
