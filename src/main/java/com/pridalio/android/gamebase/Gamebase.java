/*
 * Gamebase is the SDK's static front door: almost every method forwards at once to GamebaseCore's
 * nested APIs, GamebaseSystemInfo, DeviceInfo, LaunchingManager or ServerPushEventManager, and
 * returns what they return. Its only state of its own is the observer set, which the add and
 * remove methods fill and notifyObservers reads. initialize must run first, because it activates
 * the core with the application context that the Network helpers later read. Until then, the
 * display language, launching status and network queries return fallback values (null, 0, -1,
 * "NONE" or false) instead of failing.
 */
package com.pridalio.android.gamebase;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pridalio.android.gamebase.analytics.data.GameUserData;
import com.pridalio.android.gamebase.analytics.data.LevelUpData;
import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.data.BanInfo;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountInfo;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountRenewConfiguration;
import com.pridalio.android.gamebase.base.DeviceInfo;
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.ui.DisplayLanguage;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.launching.data.LaunchingStatus;
import com.pridalio.android.gamebase.observer.Observer;
import com.pridalio.android.gamebase.observer.ObserverMessage;
import com.pridalio.android.gamebase.serverpush.ServerPushEvent;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The SDK's public entry, forwarding to GamebaseCore and its managers.
 */
public final class Gamebase {
    private static final String SDK_VERSION = "1.0.0";

    /**
     * A CopyOnWriteArraySet drops duplicate observers by equals, and each iteration works on a
     * snapshot. An observer can therefore add or remove observers from inside onUpdate without a
     * ConcurrentModificationException.
     */
    private static final Set<Observer> observers = new CopyOnWriteArraySet<>();

    private Gamebase() {
    }

    /**
     * Activates the SDK with the application context on the first call (the first call for this
     * Application), then initialises it.
     */
    public static void initialize(Activity activity, GamebaseConfiguration configuration,
            GamebaseDataCallback<LaunchingInfo> callback) {
        // The lock makes the context check and activateApp one step for threads calling initialize
        // together. GamebaseCore.initialize below runs outside it, so concurrent calls may still
        // reach that part concurrently.
        synchronized (Gamebase.class) {
            // This is a reference comparison. Every Activity of one app returns the same
            // Application object from getApplicationContext, so once the core reports that object,
            // later calls from other activities skip activation.
            if (GamebaseCore.getInstance().getContext() != activity.getApplicationContext()) {
                GamebaseCore.getInstance().activateApp(activity.getApplicationContext());
            }
        }
        // This runs on every call, whether or not activation happened above, so each initialize
        // call reaches the core with its own configuration and callback.
        GamebaseCore.getInstance().initialize(activity, configuration, callback);
    }

    public static void setDebugMode(boolean debugMode) {
        Logger.setDebugMode(debugMode);
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static String getUserID() {
        return GamebaseCore.AuthApi.getUserId();
    }

    public static String getAccessToken() {
        return GamebaseCore.AuthApi.getAccessToken();
    }

    public static String getLastLoggedInProvider() {
        return GamebaseCore.AuthApi.getLastProvider();
    }

    public static void login(Activity activity, String providerName, GamebaseDataCallback<AuthToken> callback) {
        // The null is the "no additional info" case; the three-argument overload below reaches the
        // same core method with its map instead.
        GamebaseCore.AuthApi.loginWithProvider(activity, providerName, null, callback);
    }

    public static void login(Activity activity, Map<String, Object> credentialInfo, GamebaseDataCallback<AuthToken> callback) {
        GamebaseCore.AuthApi.loginWithCredentials(activity, credentialInfo, callback);
    }

    public static void login(Activity activity, String providerName, Map<String, Object> additionalInfo,
            GamebaseDataCallback<AuthToken> callback) {
        GamebaseCore.AuthApi.loginWithProvider(activity, providerName, additionalInfo, callback);
    }

    public static void loginForLastLoggedInProvider(Activity activity, GamebaseDataCallback<AuthToken> callback) {
        GamebaseCore.AuthApi.loginForLastLoggedInProvider(activity, callback);
    }

    public static void logout(Activity activity, GamebaseCallback callback) {
        GamebaseCore.AuthApi.logout(activity, callback);
    }

    public static void addMapping(Activity activity, String providerName, GamebaseDataCallback<AuthToken> callback) {
        // The null again means no additional info, mirroring the login overloads.
        GamebaseCore.AuthApi.addMapping(activity, providerName, null, callback);
    }

    public static void addMapping(Activity activity, Map<String, Object> credentialInfo, GamebaseDataCallback<AuthToken> callback) {
        GamebaseCore.AuthApi.addMappingWithCredentials(activity, credentialInfo, callback);
    }

    public static void addMapping(Activity activity, String providerName, Map<String, Object> additionalInfo,
            GamebaseDataCallback<AuthToken> callback) {
        GamebaseCore.AuthApi.addMapping(activity, providerName, additionalInfo, callback);
    }

    public static void addMappingForcibly(Activity activity, String providerName, String forcingMappingKey,
            GamebaseDataCallback<AuthToken> callback) {
        // The forcing key travels with a null additional-info map here; the five-argument overload
        // supplies the map.
        GamebaseCore.AuthApi.addMappingForcibly(activity, providerName, forcingMappingKey, null, callback);
    }

    public static void addMappingForcibly(Activity activity, Map<String, Object> credentialInfo, String forcingMappingKey,
            GamebaseDataCallback<AuthToken> callback) {
        GamebaseCore.AuthApi.addMappingForciblyWithCredentials(activity, credentialInfo, forcingMappingKey, callback);
    }

    public static void addMappingForcibly(Activity activity, String providerName, String forcingMappingKey,
            Map<String, Object> additionalInfo, GamebaseDataCallback<AuthToken> callback) {
        GamebaseCore.AuthApi.addMappingForcibly(activity, providerName, forcingMappingKey, additionalInfo, callback);
    }

    public static void removeMapping(Activity activity, String providerName, GamebaseCallback callback) {
        GamebaseCore.AuthApi.removeMapping(activity, providerName, callback);
    }

    public static void withdraw(Activity activity, GamebaseCallback callback) {
        GamebaseCore.AuthApi.withdraw(activity, callback);
    }

    public static void issueTransferAccount(GamebaseDataCallback<TransferAccountInfo> callback) {
        GamebaseCore.AuthApi.issueTransferAccount(callback);
    }

    public static void queryTransferAccount(GamebaseDataCallback<TransferAccountInfo> callback) {
        GamebaseCore.AuthApi.queryTransferAccount(callback);
    }

    public static void renewTransferAccount(TransferAccountRenewConfiguration configuration,
            GamebaseDataCallback<TransferAccountInfo> callback) {
        GamebaseCore.AuthApi.renewTransferAccount(configuration, callback);
    }

    public static void transferAccountWithIdPLogin(String accountId, String accountPassword,
            GamebaseDataCallback<AuthToken> callback) {
        GamebaseCore.AuthApi.transferAccountWithIdPLogin(accountId, accountPassword, callback);
    }

    public static List<String> getAuthMappingList() {
        return GamebaseCore.AuthApi.getLinkedProviders();
    }

    public static String getAuthProviderUserID(String providerName) {
        return GamebaseCore.AuthApi.getProviderUserId(providerName);
    }

    public static String getAuthProviderAccessToken(String providerName) {
        return GamebaseCore.AuthApi.getProviderToken(providerName);
    }

    public static AuthProviderProfile getAuthProviderProfile(String providerName) {
        return GamebaseCore.AuthApi.getAuthProviderProfile(providerName);
    }

    public static BanInfo getBanInfo() {
        return GamebaseCore.AuthApi.getBanInfoDetail();
    }

    /**
     * This language code comes from DeviceInfo, while getDeviceLanguageCode below reads
     * GamebaseSystemInfo; the two are separate sources and need not agree.
     */
    public static String getLanguageCode() {
        return DeviceInfo.getLanguageCode();
    }

    public static String getDeviceLanguageCode() {
        return GamebaseSystemInfo.getInstance().getDeviceLanguageCode();
    }

    public static String getCarrierCode() {
        return GamebaseSystemInfo.getInstance().getCarrierCode();
    }

    public static String getCarrierName() {
        return GamebaseSystemInfo.getInstance().getCarrierName();
    }

    public static String getCountryCode() {
        return GamebaseSystemInfo.getInstance().getCountryCode();
    }

    public static String getCountryCodeOfUSIM() {
        return GamebaseSystemInfo.getInstance().getCountryCodeOfUSIM();
    }

    public static String getCountryCodeOfDevice() {
        return GamebaseSystemInfo.getInstance().getCountryCodeOfDevice();
    }

    public static boolean isSandbox() {
        return GamebaseSystemInfo.getInstance().isSandbox();
    }

    /**
     * Ignored before initialize, when there is no display language yet.
     */
    public static void setDisplayLanguageCode(String languageCode) {
        DisplayLanguage displayLanguage = DisplayLanguage.getInstance();
        if (displayLanguage != null) {
            displayLanguage.setDisplayLanguageCode(languageCode);
        }
    }

    public static String getDisplayLanguageCode() {
        DisplayLanguage displayLanguage = DisplayLanguage.getInstance();
        // Before initialize this returns null rather than throwing, matching the setter above,
        // which silently ignores the call.
        return displayLanguage == null ? null : displayLanguage.getDisplayLanguageCode();
    }

    public static void addObserver(Observer observer) {
        // Adding an observer that is already registered (by equals) changes nothing, so it is
        // still notified only once per message.
        observers.add(observer);
    }

    public static void removeObserver(Observer observer) {
        // Removing an observer that was never added is a no-op.
        observers.remove(observer);
    }

    /**
     * LaunchingManager's way to the observers.
     */
    static void notifyObservers(ObserverMessage message) {
        // This walks the snapshot taken when the loop starts. Observers added during this pass
        // wait for the next message, and an exception thrown by one onUpdate propagates out and
        // skips the observers after it.
        for (Observer observer : observers) {
            observer.onUpdate(message);
        }
    }

    public static void addServerPushEvent(ServerPushEvent event) {
        ServerPushEventManager.getInstance().addEvent(event);
    }

    public static void removeServerPushEvent(ServerPushEvent event) {
        ServerPushEventManager.getInstance().removeEvent(event);
    }

    /**
     * Read-only views of the launching state held by LaunchingManager.
     */
    public static class Launching {
        public static LaunchingInfo getLaunchingInformations() {
            return LaunchingManager.getInstance().getLaunchingInfo();
        }

        /**
         * The status code, 0 before any launching info was received.
         */
        public static int getLaunchingStatus() {
            // A null status means no launching response has been stored yet, which is why the
            // method falls back to 0.
            LaunchingStatus status = LaunchingManager.getInstance().getLaunchingStatus();
            return status == null ? 0 : status.getCode();
        }
    }

    /**
     * Connectivity queries that use the context stored in GamebaseCore, so they answer "no
     * network" until initialize has activated the app.
     */
    public static class Network {
        /**
         * This returns null in three cases: there is no context yet, the system service is
         * missing, or getActiveNetworkInfo itself has no default network. Every public method
         * below treats all three alike.
         */
        private static NetworkInfo activeNetwork() {
            Context context = GamebaseCore.getInstance().getContext();
            if (context == null) {
                return null;
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        }

        /**
         * The ConnectivityManager type of the active network, -1 when there is none.
         */
        public static int getType() {
            NetworkInfo info = activeNetwork();
            // For example, with Wi-Fi active this returns ConnectivityManager.TYPE_WIFI (1); in
            // airplane mode, or before initialize, it returns -1.
            return info == null ? -1 : info.getType();
        }

        public static String getTypeName() {
            NetworkInfo info = activeNetwork();
            // "NONE" covers both a missing network and a network whose type name is null, so
            // callers never receive null here.
            return info == null || info.getTypeName() == null ? "NONE" : info.getTypeName();
        }

        public static boolean isConnected() {
            NetworkInfo info = activeNetwork();
            // A network that exists but is still connecting or is disconnected yields false, just
            // as a missing network does.
            return info != null && info.isConnected();
        }
    }

    /**
     * Forwards the customer-contact screen request to the core's contact API.
     */
    public static class Contact {
        public static void openContact(Activity activity, GamebaseCallback callback) {
            GamebaseCore.ContactApi.openContact(activity, callback);
        }
    }

    /**
     * Forwards game-user and level-up analytics to the core's analytics API without checking the
     * data.
     */
    public static class Analytics {
        public static void setGameUserData(GameUserData gameUserData) {
            GamebaseCore.AnalyticsApi.updateUserData(gameUserData);
        }

        public static void traceLevelUp(LevelUpData levelUpData) {
            GamebaseCore.AnalyticsApi.reportLevelUp(levelUpData);
        }
    }
}
