package com.pridalio.android.iap.legacy;

import android.content.Context;

import com.milevo.mobill.api.core.InAppConfiguration;
import com.milevo.mobill.api.model.UserChannel;
import com.pridalio.android.iap.DefaultIapClient;
import com.pridalio.android.iap.IapClient;
import com.pridalio.android.iap.mobill.MobillClient;

/**
 * The legacy API's settings, and the clients built from them. The IAP server address is the
 * milevo library's API host setting, so both libraries reach the same server.
 */
public class InAppConfig {

    private static final InAppConfig INSTANCE = new InAppConfig();

    // Instance variables
    private String  mUserId;
    private long    mAppId;
    private String  mMarketId;
    private String  mServerPhase = "REAL";
    private boolean mDebugMode;

    private InAppConfig() {
    }

    public static InAppConfig getInstance() {
        return INSTANCE;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setAppId(long appId) {
        mAppId = appId;
    }

    /**
     * The store's market id, e.g. "ONESTORE".
     */
    public void setMarketId(String marketId) {
        mMarketId = marketId;
    }

    /**
     * "ALPHA", "BETA" or "REAL".
     */
    public void setServerPhase(String serverPhase) {
        mServerPhase = serverPhase;
    }

    /**
     * Logs every IAP server request and answer.
     */
    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    /**
     * A new client for each flow.
     */
    public IapClient getIapClient(Context context) {
        return new DefaultIapClient(context, getMobillClient(context));
    }

    public MobillClient getMobillClient(Context context) {
        return new MobillClient(InAppConfiguration.getAPIHost(), mAppId, mMarketId, UserChannel.GF.name(), mDebugMode);
    }
}
