/*
 * Keeps the billing configuration for the process in one lazily created instance. initialize reads
 * every manifest meta-data entry whose name contains the library prefix and lets values registered
 * earlier in code override the app id, market and server. It then checks required permissions and
 * entries and writes app id, market, server, channel and log setting into InAppConfiguration's
 * static fields. The user session is created by whichever of registerUserId or setConfigurations
 * runs first and updated by the other, always under LOCK. Getters mostly read InAppConfiguration
 * back, so they reflect the last registration or initialization.
 */
package com.milevo.mobill.api.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.milevo.common.INECallback;
import com.milevo.mobill.api.exception.InAppExceptionType;
import com.milevo.mobill.api.model.UserChannel;
import com.milevo.mobill.api.model.UserSession;
import com.milevo.mobill.util.ApplicationUtils;
import com.milevo.mobill.util.DebugLog;
import com.milevo.mobill.util.NetworkUtils;
import com.milevo.mobill.util.ObjectUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class InAppConfigurationManager.
 */
public class InAppConfigurationManager {

    /**
     * Matched with contains, not as a leading prefix, so the prefix may appear anywhere in a
     * meta-data name.
     */
    private static final String INAPP_META_DATA_PREFIX = "com.pridalio.iap";

    /**
     * Only this exact string enables logging; any other value, or no entry, leaves the log setting
     * untouched.
     */
    private static final String INAPP_ENABLE_LOG = "Y";

    private static final UserChannel DEFAULT_USER_CHANNEL = UserChannel.GF;

    private static final InAppServer DEFAULT_INAPP_SERVER = InAppServer.REAL;

    /**
     * Guards creation and update of userSession, and the channel written together with it.
     */
    private static final Object LOCK = new Object();

    /** The m context. */
    private Context mContext;

    /** The meta data. */
    private Map<String, Object> metaData;

    private UserSession userSession;

    private String locale;

    protected INECallback callback;

    /**
     * The holder class is loaded only on the first call, so the instance is created then, once,
     * and class initialization makes it visible to every thread.
     */
    public static InAppConfigurationManager getInstance() {
        return InAppConfigurationManagerHolder.instance;
    }

    /**
     * The Private Default Constructor.
     */
    private InAppConfigurationManager() {
    }

    boolean initialize(final Context aContext, final INECallback callback) {
        mContext = aContext;
        metaData = getConfigurationsMetaData();
        // locale is still null on the first call, so this stores the NetworkUtils locale; later
        // calls keep the value already stored.
        locale = getLocale();
        this.callback = callback;

        // Both checks run before the test, so when both fail the callback is called twice, once
        // for each.
        final boolean permitted = assertPermittedPermissions();
        final boolean configured = assertConfigurations();

        if (permitted && configured) {
            setConfigurations();
            return true;
        }

        return false;
    }

    void registerUserId(final String userId) {
        DebugLog.i("InAppConfigurationManager.userId(String userId) = %s", userId);

        synchronized (LOCK) {
            if (userSession == null) {
                userSession = new UserSession(userId);
            } else {
                userSession.setUserId(userId);
            }
        }
    }

    /**
     * The flag makes the next initialize keep this id over the manifest value.
     */
    void registerAppId(final long appId) {
        InAppConfiguration.appId = appId;
        InAppConfiguration.isDynamicallyRegisteredAppId = true;
    }

    void registerMarketId(final String marketId) {
        // Takes an enum constant name; an unknown name throws IllegalArgumentException from
        // valueOf.
        InAppConfiguration.inAppMarket = InAppMarket.valueOf(marketId);
        InAppConfiguration.isDynamicallyRegisteredMarketId = true;
    }

    /**
     * Needs a session to exist; getConfigurationInfo checks for null before calling it.
     */
    boolean isRegisteredUser() {
        return userSession.isRegisteredUser();
    }

    public InAppServer getServer() {
        return InAppConfiguration.server;
    }

    void setServer(final InAppServer server) {
        InAppConfiguration.server = server;
        InAppConfiguration.isDynamicallyRegisteredServerPhase = true;
    }

    /**
     * Compares enum declaration order, so BETA and every server declared after it count as
     * release.
     */
    public boolean isRelease() {
        return getServer().compareTo(InAppServer.BETA) >= 0;
    }

    public Context getContext() {
        return mContext;
    }

    public InAppMarket getMarket() {
        return InAppConfiguration.inAppMarket;
    }

    public long getAppId() {
        return InAppConfiguration.appId;
    }

    public UserSession getUserSession() {
        synchronized (LOCK) {
            return userSession;
        }
    }


    /**
     * 설정된 locale, 없으면 NetworkUtils 기준 locale을 반환한다.
     * @return locale
     */
    String getLocale() {
        return ObjectUtils.isEmpty(locale) ? NetworkUtils.getLocale(mContext) : locale;
    }

    boolean isEnableLog() {
        return DebugLog.isEnable();
    }

    String getConfigurationInfo() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Market=").append(getMarket());
        sb.append("&AppId=").append(getAppId());
        sb.append("&Server=").append(getServer());
        sb.append("&UserChannel=").append(InAppConfiguration.channel);
        sb.append("&UserId=").append(getUserSession() != null && isRegisteredUser() ? getUserSession().getUserId() : "anonymous user");
        sb.append("&Locale=").append(getLocale());
        return sb.toString();
    }

    private boolean assertPermittedPermissions() {

        for (final InAppConfigurationType type : InAppConfigurationType.values()) {
            // The first required permission found denied stops the loop, reports
            // MOBILL_INITIALIZED_ERROR with the permission name through the callback, and fails
            // initialization.
            if (type.getType().equals(InAppConfigurationType.Category.PERMISSION) && type.isRequired() && mContext.checkCallingOrSelfPermission(
                    type.getName()) == PackageManager.PERMISSION_DENIED) {
                final InAppResult aResult = new InAppResult(InAppExceptionType.MOBILL_INITIALIZED_ERROR.getErrorCode(), type.getName() + " permission is denied.");
                callback.onCallback(aResult, null);
                return false;
            }
        }

        return true;
    }

    private boolean assertConfigurations() {
        for (final InAppConfigurationType type : InAppConfigurationType.values()) {
            // Checks only that the key is present, not its value or type.
            if (type.getType().equals(InAppConfigurationType.Category.INAPP_CONFIGRATION) && type.isRequired() && !metaData.containsKey(type.getName())) {
                final InAppResult aResult = new InAppResult(InAppExceptionType.MOBILL_INITIALIZED_ERROR.getErrorCode(), "meta-data" + type.getName() + " is not exist.");
                callback.onCallback(aResult, null);
                return false;
            }
        }
        return true;
    }

    private void setConfigurations() {
        // The app id entry must hold an Integer; other types fail the cast.
        final int appIdValue = (Integer) metaData.get(InAppConfigurationType.MOBILL_CONFIG_APP_ID.getName());
        final String marketValue = (String) metaData.get(InAppConfigurationType.MOBILL_CONFIG_MARKET.getName());
        final String serverValue = (String) metaData.get(InAppConfigurationType.MOBILL_CONFIG_SERVER.getName());
        final String logEnableValue = (String) metaData.get(InAppConfigurationType.MOBILL_CONFIG_LOG_VISIBLE.getName());
        final String channelCodeValue = (String) metaData.get(InAppConfigurationType.MOBILL_CONFIG_USER_CHANNEL.getName());

        InAppConfiguration.appId = appIdValue;
        // Unlike server and channel, an unrecognised market name is not caught here and propagates
        // out of initialize.
        InAppConfiguration.inAppMarket = InAppMarket.valueOf(marketValue);

        try {
            // An unknown or missing server name falls back to REAL, since valueOf(null) also
            // throws and lands in the same catch.
            InAppConfiguration.server = InAppServer.valueOf(serverValue);
        } catch (final Exception e) {
            InAppConfiguration.server = DEFAULT_INAPP_SERVER;
        }

        UserChannel channel = DEFAULT_USER_CHANNEL;
        try {
            // A missing or unknown channel code leaves the default GF in place.
            channel = UserChannel.valueOf(channelCodeValue);
        } catch (final Exception e) {
            // nothing to do
        }
        synchronized (LOCK) {
            if (userSession == null) {
                userSession = new UserSession(channel);
            } else {
                userSession.setUserChannel(channel);
            }

            InAppConfiguration.channel = channel;
        }

        if (INAPP_ENABLE_LOG.equals(logEnableValue)) {
            DebugLog.enableLog();
        }
    }

    private Map<String, Object> getConfigurationsMetaData() {
        final Bundle bundle = ApplicationUtils.getAndroidManifestMetaData(mContext);
        final Map<String, Object> metaData = new HashMap<String, Object>();

        if (bundle != null) {
            for (final String name : bundle.keySet()) {
                if (name.contains(INAPP_META_DATA_PREFIX)) {
                    final Object value = bundle.get(name);
                    metaData.put(name, value);
                    DebugLog.i("configurations : %s = %s", name, value);
                }
            }
        }

        final Integer integer = (Integer) metaData.get(InAppConfigurationType.MOBILL_CONFIG_APP_ID.getName());
        final String market = (String)  metaData.get(InAppConfigurationType.MOBILL_CONFIG_MARKET.getName());

        // Overrides are applied after the manifest copy so code-registered values win; the app id
        // is written back as an int and the server as its enum name, the forms setConfigurations
        // reads.
        if(InAppConfiguration.isDynamicallyRegisteredAppId) {
            metaData.put(InAppConfigurationType.MOBILL_CONFIG_APP_ID.getName(), (int)InAppConfiguration.appId);
        }

        if(InAppConfiguration.isDynamicallyRegisteredMarketId) {
            metaData.put(InAppConfigurationType.MOBILL_CONFIG_MARKET.getName(), InAppConfiguration.inAppMarket.getMarketId());
        }

        if(InAppConfiguration.isDynamicallyRegisteredServerPhase) {
            metaData.put(InAppConfigurationType.MOBILL_CONFIG_SERVER.getName(), InAppConfiguration.server.name());
        }


        return metaData;
    }

    /**
     * The Class InAppConfigurationManagerHolder.
     */
    private static final class InAppConfigurationManagerHolder {

        /** The Constant instance. */
        public static final InAppConfigurationManager instance = new InAppConfigurationManager();

    }

}
