/*
 * Both request methods follow one path. Each builds a request from GamebaseSystemInfo, sends it
 * through NetworkManager, turns the answer into a typed object with read, and records the status
 * with updateStatus before calling back. The info path also stores the info, hands it to the
 * listeners and may show the popup, and it invokes the callback last. Info, status, listeners and
 * the popup flag live in the singleton and are updated inside response callbacks, which
 * NetworkManager posts to the main thread.
 */
package com.pridalio.android.gamebase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.Utility;
import com.pridalio.android.gamebase.base.ValueObject;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.network.GamebaseRequest;
import com.pridalio.android.gamebase.base.ui.DisplayLanguage;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.launching.data.LaunchingStatus;
import com.pridalio.android.gamebase.network.GamebaseResponse;
import com.pridalio.android.gamebase.network.ResponseCallback;
import com.pridalio.android.gamebase.observer.ObserverMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Fetches the launching info and status from the platform server, keeps the latest ones, hands
 * the info to its listeners and tells the observers when the received status changes. With the
 * popup enabled, a status that is not playable is shown to the user.
 */
final class LaunchingManager {
    static final String API_LAUNCHING_INFO = "launching.info";
    static final String API_LAUNCHING_STATUS = "launching.status";
    private static final String DOMAIN = "com.pridalio.android.gamebase.launching.Launching";
    private static final String TAG = "GamebaseLaunching";
    private static final LaunchingManager INSTANCE = new LaunchingManager();

    /**
     * Copy-on-write, so iterating the listeners inside a response callback is not disturbed by add
     * or clear from elsewhere. Being a set, it ignores a listener that is added twice.
     */
    private final Set<LaunchingInfoObserver> listeners = new CopyOnWriteArraySet<>();
    @Nullable
    private LaunchingInfo launchingInfo;
    @Nullable
    private LaunchingStatus launchingStatus;
    /**
     * Off by default. Only the info path checks it.
     */
    private boolean statusPopupEnabled;

    private LaunchingManager() {
    }

    static LaunchingManager getInstance() {
        return INSTANCE;
    }

    /**
     * Called by GamebaseCore.initialize before it registers the listeners again, so the managers of an
     * earlier initialize are dropped.
     */
    void initialize() {
        // Only the listeners are cleared. The stored info, the stored status and the popup flag
        // survive a new initialize, so the first status after it can still trigger a change
        // notice.
        listeners.clear();
    }

    void setLaunchingStatusPopupEnabled(boolean enabled) {
        statusPopupEnabled = enabled;
    }

    void addListener(LaunchingInfoObserver listener) {
        listeners.add(listener);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The status popup opens the store without waiting for a result.
    }

    @Nullable
    LaunchingInfo getLaunchingInfo() {
        return launchingInfo;
    }

    @Nullable
    LaunchingStatus getLaunchingStatus() {
        return launchingStatus;
    }

    /**
     * Sends the app, device and SDK context the info API needs. The values are read from
     * GamebaseSystemInfo when the request is built, not when it is sent.
     */
    private static final class LaunchingInfoRequest extends GamebaseRequest {
        LaunchingInfoRequest(GamebaseSystemInfo info) {
            super(API_LAUNCHING_INFO);
            put("appId", info.getAppId());
            put("appVersion", info.getAppVersion());
            put("storeCode", info.getStoreCode());
            put("zoneType", info.getZoneType());
            put("serverApiVersion", info.getServerApiVersion());
            put("deviceLanguage", info.getDeviceLanguageCode());
            put("deviceCountry", info.getCountryCodeOfDevice());
            put("sdkVersion", Gamebase.getSDKVersion());
        }
    }

    /**
     * The status check sends only the app id and version.
     */
    private static final class LaunchingStatusRequest extends GamebaseRequest {
        LaunchingStatusRequest(GamebaseSystemInfo info) {
            super(API_LAUNCHING_STATUS);
            put("appId", info.getAppId());
            put("appVersion", info.getAppVersion());
        }
    }

    void requestLaunchingInfo(final Activity activity, final GamebaseDataCallback<LaunchingInfo> callback) {
        NetworkManager.getInstance().request(new LaunchingInfoRequest(GamebaseSystemInfo.getInstance()), new ResponseCallback() {
            @Override
            public void onResponse(GamebaseRequest request, GamebaseResponse response, GamebaseException exception) {
                LaunchingInfo info = read(response, exception, LaunchingInfo.class, callback);
                // read has already given the failure to the callback, so returning here avoids a
                // second callback.
                if (info == null) {
                    return;
                }
                launchingInfo = info;
                // The status is recorded before the listeners run, so a listener that calls
                // getLaunchingStatus sees the new status.
                updateStatus(info.getStatus());
                for (LaunchingInfoObserver listener : listeners) {
                    listener.onLaunchingInfo(info);
                }
                // A playable status never shows the popup. With the flag off, the status is still
                // recorded and handed to the callback.
                if (statusPopupEnabled && !info.getStatus().isPlayable()) {
                    showStatusPopup(activity, info.getStatus());
                }
                // The callback runs after the listeners and after the popup has been posted to the
                // UI thread.
                callback.onCallback(info, null);
            }
        });
    }

    void requestLaunchingStatus(final GamebaseDataCallback<LaunchingStatus> callback) {
        NetworkManager.getInstance().request(new LaunchingStatusRequest(GamebaseSystemInfo.getInstance()), new ResponseCallback() {
            @Override
            public void onResponse(GamebaseRequest request, GamebaseResponse response, GamebaseException exception) {
                LaunchingStatus status = read(response, exception, LaunchingStatus.class, callback);
                if (status == null) {
                    return;
                }
                updateStatus(status);
                callback.onCallback(status, null);
            }
        });
    }

    /**
     * The answer's result as the given type (launching info must carry its status), or null once
     * the callback got the failure: the transport error, the server's error or code 4.
     */
    private static <T> T read(GamebaseResponse response, GamebaseException exception, Class<T> type,
            GamebaseDataCallback<T> callback) {
        // A transport exception takes precedence. Otherwise a response that is not a success
        // becomes an exception built from its result code and message.
        if (exception == null && !response.isSuccess()) {
            exception = new GamebaseException(DOMAIN, response.getResultCode(), response.getResultMessage());
        }
        if (exception == null) {
            T value = null;
            // Parse failures are swallowed here and become the invalid-format error below.
            // String.valueOf keeps a null result object from throwing at this step.
            try {
                value = ValueObject.fromJson(String.valueOf(response.getResultObject()), type);
            } catch (Exception ignored) {
            }
            // Info without a status is rejected, because requestLaunchingInfo reads getStatus
            // without a null check.
            if (value != null && !(value instanceof LaunchingInfo && ((LaunchingInfo) value).getStatus() == null)) {
                return value;
            }
            // Reached when the parse gave null or the info carried no status.
            exception = GamebaseError.newError(DOMAIN, GamebaseError.INVALID_JSON_FORMAT);
        }
        callback.onCallback(null, exception);
        return null;
    }

    /**
     * Keeps the received status; when its code differs from the one held before, the observers
     * get a message carrying the new code and message.
     */
    private void updateStatus(LaunchingStatus status) {
        LaunchingStatus previous = launchingStatus;
        launchingStatus = status;
        // The first status ever received only sets the baseline and notifies no one. For example,
        // codes 1 then 1 stay silent, while 1 then 2 sends one message carrying code 2.
        if (previous != null && previous.getCode() != status.getCode()) {
            Map<String, Object> data = new HashMap<>();
            data.put("code", status.getCode());
            data.put("message", status.getMessage());
            Gamebase.notifyObservers(new ObserverMessage(ObserverMessage.TYPE_LAUNCHING, data));
        }
    }

    private void showStatusPopup(final Activity activity, final LaunchingStatus status) {
        final DisplayLanguage.LanguageSet texts = DisplayLanguage.getLanguageSet();
        // Without an activity or loaded texts, the popup is skipped with a warning; the status is
        // still kept and the callback still runs.
        if (activity == null || texts == null) {
            Logger.w(TAG, "The launching status popup cannot be shown.");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Maintenance shows the localized maintenance text, and every other status shows
                // the server's message. Because the dialog is not cancelable, back or a tap
                // outside does not dismiss it; only its button does.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(titleOf(texts, status.getCode()))
                        .setMessage(status.getCode() == LaunchingStatus.INSPECTING_SERVICE
                                ? texts.launching_maintenance_message : status.getMessage())
                        .setCancelable(false);
                // Only a required update gets a button that opens the store. Every other status
                // gets a plain close button with no action.
                if (status.getCode() == LaunchingStatus.REQUIRE_UPDATE) {
                    builder.setPositiveButton(texts.launching_update_now_label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openStore(activity, texts);
                        }
                    });
                } else {
                    builder.setPositiveButton(texts.common_close_button, null);
                }
                builder.show();
            }
        });
    }

    /**
     * Codes not listed get the generic notice title.
     */
    private static String titleOf(DisplayLanguage.LanguageSet texts, int code) {
        switch (code) {
            case LaunchingStatus.REQUIRE_UPDATE:
                return texts.launching_update_required_title;
            case LaunchingStatus.BLOCKED_USER:
                return texts.launching_blocked_user_title;
            case LaunchingStatus.TERMINATED_SERVICE:
                return texts.launching_service_closed_title;
            case LaunchingStatus.INSPECTING_SERVICE:
                return texts.launching_maintenance_title;
            default:
                return texts.common_notice_title;
        }
    }

    private static void openStore(Activity activity, DisplayLanguage.LanguageSet texts) {
        try {
            // Opens the store page for this app's package name. If openUrl throws
            // ActivityNotFoundException, a toast is shown instead.
            Utility.openUrl(activity, "market://details?id=" + activity.getPackageName());
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, texts.android_launching_market_app_not_exist_message, Toast.LENGTH_LONG).show();
        }
    }
}
