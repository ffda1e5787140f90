/*
 * Forwards game analytics events (user data, level-up data and completed purchases) to a server
 * through a shared RequestSender, using an AnalyticsClient that initialize builds from the
 * configuration's app id, app version and server API version. Each send path first checks that
 * initialization happened and that the client holds a user id, which this class sets in
 * updateAuthToken. If either check fails, the path hands NOT_INITIALIZED or NOT_LOGGED_IN to its
 * result callback, and these callbacks only log warnings. User and level data are merged into one
 * GameUserData that level-up and purchase requests also carry, and a switch to a different user
 * drops it. Purchases reported through onPurchase follow the same path as completePurchase.
 */
package com.pridalio.android.gamebase;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pridalio.android.gamebase.analytics.data.GameUserData;
import com.pridalio.android.gamebase.analytics.data.LevelUpData;
import com.pridalio.android.gamebase.analytics.request.AnalyticsClient;
import com.pridalio.android.gamebase.analytics.request.SetGameUserDataRequest;
import com.pridalio.android.gamebase.analytics.request.SetLevelUpDataRequest;
import com.pridalio.android.gamebase.auth.listener.AuthTokenListener;
import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.network.RequestType;
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt;
import com.pridalio.android.gamebase.network.Request;
import com.pridalio.android.gamebase.network.RequestCallback;
import com.pridalio.android.gamebase.network.Response;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.purchaseanalytics.listener.PurchaseCompleteListener;
import com.pridalio.android.gamebase.purchaseanalytics.request.PurchaseCompleteRequest;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 게임베이스 애널리틱스 구현.
 */
public final class GamebaseAnalyticsImpl extends LaunchingInfoObserver implements AuthTokenListener, PurchaseCompleteListener {

    @NonNull
    private final RequestSender sender;

    /**
     * Set to true by the first initialize and never cleared here; every send path also requires
     * client to be non-null.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Merged profile sent with later requests; it stays null until the first user or level-up data
     * is sent, and is reset to null when updateAuthToken sees a different user.
     */
    @Nullable
    private GameUserData userData;
    @Nullable
    private AnalyticsClient client;

    public GamebaseAnalyticsImpl(@NonNull RequestSender sender) {
        this.sender = sender;
    }

    /**
     * Wraps the caller's callback so that null may be passed; the RequestType reported by the
     * sender is forwarded unchanged.
     */
    private void sendRequest(@NonNull Request req, @Nullable final RequestCallback callback) {
        sender.send(req, new RequestCallback() {
            @Override
            public void onComplete(@NonNull RequestType type, @Nullable Response response,
                    @Nullable GamebaseException error) {
                if (callback != null) {
                    callback.onComplete(type, response, error);
                }
            }
        });
    }

    /**
     * Drops the RequestType so the three handlers below only deal with response and error.
     */
    abstract static class ResultCallback implements RequestCallback {
        abstract void onResult(@Nullable Response response, @Nullable GamebaseException error);

        @Override
        public void onComplete(@NonNull RequestType type, @Nullable Response response,
                @Nullable GamebaseException error) {
            onResult(response, error);
        }
    }

    /**
     * Logs a thrown error and a failed server response separately, so one call can log both;
     * nothing reaches the caller of setGameUserData.
     */
    @NonNull
    private final ResultCallback userDataCallback = new ResultCallback() {
        @Override
        void onResult(@Nullable Response response, @Nullable GamebaseException error) {
            if (error != null) {
                Logger.w("GamebaseAnalytics", "RequestCompleteSetGameUserData is failed.");
                Logger.w("GamebaseAnalytics", error.toString());
            }

            if (response != null && !response.isSuccess()) {
                Logger.w("GamebaseAnalytics", "RequestCompleteSetGameUserData is failed.");
                Logger.w("GamebaseAnalytics", response.getErrorMessage());
            }
        }
    };

    /**
     * Same logging as userDataCallback, for level-up requests.
     */
    @NonNull
    private final ResultCallback levelUpCallback = new ResultCallback() {
        @Override
        public void onResult(@Nullable Response response, @Nullable GamebaseException error) {
            if (error != null) {
                Logger.w("GamebaseAnalytics", "RequestCompleteSetLevelUpData is failed.");
                Logger.w("GamebaseAnalytics", error.toString());
            }

            if (response != null && !response.isSuccess()) {
                Logger.w("GamebaseAnalytics", "RequestCompleteSetLevelUpData is failed.");
                Logger.w("GamebaseAnalytics", response.getErrorMessage());
            }
        }
    };

    /**
     * Same logging as userDataCallback, for purchase-complete requests.
     */
    @NonNull
    private final ResultCallback purchaseCallback = new ResultCallback() {
        @Override
        public void onResult(@Nullable Response response, @Nullable GamebaseException error) {
            if (error != null) {
                Logger.w("GamebaseAnalytics", "RequestCompleteSendPurchaseComplete is failed.");
                Logger.w("GamebaseAnalytics", error.toString());
            }

            if (response != null && !response.isSuccess()) {
                Logger.w("GamebaseAnalytics", "RequestCompleteSendPurchaseComplete is failed.");
                Logger.w("GamebaseAnalytics", response.getErrorMessage());
            }
        }
    };

    /**
     * The first call stores the passed object itself, so later mergeWith calls modify that same
     * instance.
     */
    private void mergeUserData(@NonNull GameUserData userData) {
        if (this.userData == null) {
            this.userData = userData;
        } else {
            this.userData.mergeWith(userData);
        }
    }

    /**
     * Only the level is taken: with no profile yet, a profile holding just that level is created,
     * otherwise only userLevel is overwritten.
     */
    private void mergeLevelUpData(@NonNull LevelUpData levelUpData) {
        if (this.userData == null) {
            this.userData = new GameUserData(levelUpData.userLevel);
        } else {
            this.userData.userLevel = levelUpData.userLevel;
        }
    }

    /**
     * Gamebase Analytics를 초기화합니다.
     *
     * @param gamebaseConfiguration 게임베이스 설정을 담고 있는 객체
     */
    public void initialize(GamebaseConfiguration gamebaseConfiguration) {
        final String appId = gamebaseConfiguration.getAppId();
        final String appVersion = gamebaseConfiguration.getAppVersion();
        final String serverApiVersion = gamebaseConfiguration.getServerApiVersion();

        // compareAndSet turns false into true only on the first call; a later call just logs, and
        // the client below is still replaced.
        if (initialized.compareAndSet(false, true) == false) {
            Logger.d("GamebaseAnalytics", "GamebaseAnalytics was already initialized. Initialize again.");
        }

        // A new client replaces any earlier one; the user id and tokens set on the old client by
        // updateAuthToken are not copied here.
        client = new AnalyticsClient(appId, appVersion, serverApiVersion);
    }

    public void setGameUserData(GameUserData gameUserData) {
        Logger.d("GamebaseAnalytics", "setGameUserData called.");

        // Network 담당 객체에 요청
        if (initialized.get() && client != null) {
            // A null user id means updateAuthToken has not run for this client, so no data is
            // merged and nothing is sent.
            if (client.getUserId() == null) {
                GamebaseException error = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseAnalytics", GamebaseError.NOT_LOGGED_IN);
                userDataCallback.onResult(null, error);
                return;
            }

            // 게임 사용자 데이터 업데이트
            mergeUserData(gameUserData);
            // The request is built from the merged profile, not just the argument, so fields from
            // earlier calls are sent again.
            Request req = new SetGameUserDataRequest(userData, client);
            sendRequest(req, userDataCallback);
        } else {
            GamebaseException error = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseAnalytics", GamebaseError.NOT_INITIALIZED);
            userDataCallback.onResult(null, error);
        }
    }


    public void setLevelUpData(LevelUpData levelUpData) {
        Logger.d("GamebaseAnalytics", "setLevelUpData called.");

        // Network 담당 객체에 요청
        if (initialized.get() && client != null) {
            // Same login check as setGameUserData, done before the level is merged.
            if (client.getUserId() == null) {
                GamebaseException error = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseAnalytics", GamebaseError.NOT_LOGGED_IN);
                levelUpCallback.onResult(null, error);
                return;
            }

            // 게임 레벨 업 데이터 업데이트
            mergeLevelUpData(levelUpData);
            // Both the raw level-up data and the merged profile, whose level was just set above,
            // go into the request.
            Request req = new SetLevelUpDataRequest(levelUpData, userData, client);
            sendRequest(req, levelUpCallback);
        } else {
            GamebaseException error = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseAnalytics", GamebaseError.NOT_INITIALIZED);
            levelUpCallback.onResult(null, error);
        }
    }

    @Override
    public void updateAuthToken(@NonNull AuthToken authToken, @Nullable String gamebaseToken) {
        if (client != null) {
            // User ids are compared ignoring case, so "Player1" followed by "player1" keeps the
            // profile. A null current id (no login yet) also keeps it.
            if (client.getUserId() != null && client.getUserId().equalsIgnoreCase(authToken.getUserId()) == false) {
                // 사용자 정보가 다른 경우, 기존 값을 폐기.
                userData = null;
            }
            // The id and tokens are refreshed on every call, even for the same user; with no
            // client yet, the token update is ignored.
            client.setUserId(authToken.getUserId());
            client.setAccessToken(authToken.getAccessToken());
            client.setGamebaseToken(gamebaseToken);
        }
    }

    /**
     * Launching info is not used by analytics.
     */
    @Override
    public void onLaunchingInfo(@NonNull LaunchingInfo launchingInfo) {
        // 미사용
    }

    /**
     * Nothing is merged for purchases; userData may still be null if no user or level data was
     * sent since login or since a user switch.
     */
    public void completePurchase(@NonNull String marketName, PurchasableReceipt purchasableReceipt) {
        Logger.d("GamebaseAnalytics", "completePurchase called.(" + marketName + ")");
        // Network 담당 객체에 요청
        if (initialized.get() && client != null) {
            if (client.getUserId() == null) {
                GamebaseException error = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseAnalytics", GamebaseError.NOT_LOGGED_IN);
                purchaseCallback.onResult(null, error);
                return;
            }

            // The receipt goes with whatever profile has been merged so far.
            Request req = new PurchaseCompleteRequest(purchasableReceipt, userData, client);
            sendRequest(req, purchaseCallback);
        } else {
            GamebaseException error = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseAnalytics", GamebaseError.NOT_INITIALIZED);
            purchaseCallback.onResult(null, error);
        }
    }

    @Override
    public void onPurchase(@NonNull String packageName, @NonNull PurchasableReceipt payload) {
        // The packageName received here is passed on as completePurchase's marketName.
        completePurchase(packageName, payload);
    }
}
