package com.pridalio.android.gamebase.serverpush.kickout;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.pridalio.android.gamebase.NetworkManager;
import com.pridalio.android.gamebase.Gamebase;
import com.pridalio.android.gamebase.GamebaseSystemInfo;
import com.pridalio.android.gamebase.SessionManager;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.ui.DisplayLanguage;
import com.pridalio.android.gamebase.serverpush.ServerPushData;
import com.pridalio.android.gamebase.serverpush.ServerPushEventHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Class of KickoutEventHandler, which is to handle the pushMessage of kickout.
 */
public class KickoutEventHandler extends ServerPushEventHandler {
    /**
     * Handle the pushMessage of kickout with this interface.
     */
    public interface KickoutCallback {
        /**
         * invoke this callback method to resolve pushMessage.
         */
        void onResolved(String stamp);
    }

    public String userId;
    public Context context;
    private String stamp;

    private static KickoutCallback kickoutCallback;
    /**
     * Callbacks waiting for a kickout to finish, keyed by push stamp and shared by all handler
     * instances. An entry means that message is still being processed.
     */
    private static Map<String, ProcessCallback> pendingCallbacks;
    /**
     * The push data of each pending stamp, so that a stamp resolves with its own message.
     */
    private static Map<String, ServerPushData> pendingData;

    static {
        pendingCallbacks = new ConcurrentHashMap<String, ProcessCallback>();
        pendingData = new ConcurrentHashMap<String, ServerPushData>();
    }

    /**
     * @param serverPushData The ServerPushData object of the pushMessage.
     */
    public KickoutEventHandler(ServerPushData serverPushData) {
        super(serverPushData);

        userId = Gamebase.getUserID();
        context = GamebaseSystemInfo.getInstance().getApplicationContext();

        // Each new handler replaces this static callback. getKickoutCallback therefore returns the
        // callback of the most recently constructed handler, and resolving a stamp goes through
        // that handler's invokeCallback, which hands on the data of the message with that stamp.
        kickoutCallback = new KickoutCallback() {
            @Override
            public void onResolved(String stamp) {
                invokeCallback(stamp);
            }
        };
    }

    private void invokeCallback(String stamp) {
        // remove rather than get, so each stamp's callback fires at most once. Once removed, a
        // later message with the same stamp is processed again.
        ProcessCallback pushEventHandlerCallback = pendingCallbacks.remove(stamp);
        if (pushEventHandlerCallback != null) {
            Logger.d("KickoutEventHandler", "Resolving kickout callback.");
            pushEventHandlerCallback.onProcessed(pendingData.remove(stamp));
        }
    }

    /**
     * Returns the kickoutCallback instance.
     *
     * @return the kickout callback
     */
    public static KickoutCallback getKickoutCallback() {
        return kickoutCallback;
    }

    private String getLocalizedText(String type) {
        String displayLanguage = Gamebase.getDisplayLanguageCode();
        String message = "";
        // With no popup data there is no text to localize, so the result is empty.
        if (serverPushData.popupMap == null) {
            return "";
        }

        String defaultLanguage = (String) serverPushData.popupMap.get("defaultLanguage");
        Map<String, Map<String, String>> messagesMap = (Map<String, Map<String, String>>) serverPushData.popupMap.get("messages");
        // When the display language has no entry, the defaultLanguage messages are used. If that
        // is missing too, the next lookup throws, and showKickoutActivity falls back to fixed
        // text.
        Map<String, String> displayLanguageMessageMap = messagesMap.get(displayLanguage);
        if (displayLanguageMessageMap == null) {
            Logger.i("KickoutEventHandler", "ServerPushMessage does not have the text with displayLanguage(" + displayLanguage + ").");
            Logger.i("KickoutEventHandler", "Instead of the displayLanguage(" + displayLanguage + "), server push default language("
                    + defaultLanguage + ") will be set.");
            displayLanguageMessageMap = messagesMap.get(defaultLanguage);
        }
        message = displayLanguageMessageMap.get(type);

        return message;
    }

    private void showKickoutActivity() {
        // No activity can start without a context, so the pending callback is resolved at once.
        if (context == null) {
            Logger.e("KickoutEventHandler", "Application Context saved at Gamebase is null. Showing Kickout activity is halt.");
            invokeCallback(stamp);
            return;
        }

        String title;
        String alertMessage;
        String buttonText;
        // Any failure in these lookups (missing or mistyped maps) switches all three texts to
        // fixed defaults.
        try {
            title = getLocalizedText("title");
            alertMessage = getLocalizedText("message");
            buttonText = DisplayLanguage.getLanguageSet().common_close_button;
        } catch (Exception e) {
            Logger.i("KickoutEventHandler", "ServerPushMessage does not have a matched text. Set default text.");
            title = "";
            alertMessage = "YOU KICKED OUT.";
            buttonText = "OK";
        }

        Intent intent = new Intent(context, KickoutAlertActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("alertTitle", title);
        intent.putExtra("alertMessage", alertMessage);
        intent.putExtra("alertButtonText", buttonText);
        // The alert carries the stamp, the key of this message in pendingCallbacks.
        intent.putExtra("stamp", stamp);

        context.startActivity(intent);
    }

    private void disconnectNetwork() {
        if (serverPushData.isDisconnect) {
            NetworkManager.getInstance().disconnect();
        }
    }

    private void stopHeartbeat() {
        if (serverPushData.isStopHeartbeat) {
            SessionManager.getInstance().stop();
        }
    }

    private boolean isPopupEnabled() {
        return serverPushData.isPopup;
    }

    private void logoutIfNeeded() {
        if (serverPushData.isLogout) {
            if (context == null) {
                Logger.e("KickoutEventHandler", "Application Context saved at Gamebase is null. Showing Kickout activity is halt.");
                return;
            }
            Gamebase.logout(null, null);
        }
    }

    /**
     * Performs the processing of server push message regarding the kickout.
     *
     * @param callback The callback to invoke when the processing is finished.
     */
    @Override
    public void process(@NonNull ProcessCallback callback) {
        // A stamp that is already pending means the same kickout is still in progress. The
        // duplicate is dropped without calling its callback. The lock is the class's, as the map is
        // shared by all handlers.
        synchronized (KickoutEventHandler.class) {
            String nowStamp = serverPushData.stamp;
            if (pendingCallbacks.containsKey(nowStamp)) {
                Logger.d("KickoutEventHandler",
                        "KickoutMessage is already arrived and is on the process." + "This event is ignored until all processes will be finished.");
                return;
            }

            // The stamp is recorded before any side effect, so repeats are ignored until
            // invokeCallback removes it.
            stamp = nowStamp;
            pendingData.put(nowStamp, serverPushData);
            pendingCallbacks.put(nowStamp, callback);
        }

        // No logged-in user: none of the kickout steps run, and the message is passed on at once.
        if (this.userId == null) {
            invokeCallback(stamp);
            return;
        }

        // Heartbeat is stopped first, then logout, then disconnect. Each step runs only if its own
        // flag is set in the push data.
        stopHeartbeat();
        logoutIfNeeded();
        disconnectNetwork();
        // With the popup disabled, processing ends here and the callback is resolved at once.
        // Otherwise resolution waits for the alert.
        if (!isPopupEnabled()) {
            Logger.d("KickoutEventHandler", "You set the enableKickoutPopup to false. Therefore, The Kickout Popup would be not shown.");
            invokeCallback(stamp);
            return;
        }

        showKickoutActivity();
    }
}
