package com.pridalio.android.gamebase;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 게임베이스 고객센터 서비스를 제공하는 객체.
 *
 * <p>
 * 게임베이스 고객센터로 이동하기 위한 Web View를 게임 화면에 출력한다.
 * </p>
 */
final class GamebaseContactImpl extends LaunchingInfoObserver {

    /**
     * Class name
     */
    public static final String CLASS_NAME = "com.pridalio.android.gamebase.GamebaseContact";
    public static final String TAG = "GamebaseContact";
    /**
     * One default instance is shared by every contact object until webViewConfig is reassigned.
     */
    private static final GamebaseWebViewConfiguration DEFAULT_CONFIG = new GamebaseWebViewConfiguration.Builder()
            .build();

    /**
     * 고객센터 WebView에 전달하는 데이터 callback
     */
    @NonNull
    GamebaseDataCallback<String> dataCallback = new GamebaseDataCallback<String>() {
        @Override
        public void onCallback(String data, GamebaseException error) {
            handleResult(data, error);
        }

        public void handleResult(String data, GamebaseException error) {
            // 별도 처리 없음
        }
    };
    /**
     * Contact UI를 여러번 출력했는지 확인하기 위한 데이터
     */
    final AtomicBoolean shown = new AtomicBoolean(false);
    /**
     * 고객센터 WebView 설정 값
     */
    @NonNull
    GamebaseWebViewConfiguration webViewConfig = DEFAULT_CONFIG;
    /**
     * 고객센터 WebView에 전달하는 string list
     */
    @NonNull
    List<String> extras = new ArrayList<>();
    @Nullable
    private String csUrl;
    @Nullable
    private LaunchingInfo launchingInfo;

    /**
     * Called on each SDK initialize: no contact screen counts as shown.
     */
    void initialize() {
        shown.set(false);
    }

    /**
     * WebView를 이용해 고객센터 화면을 출력합니다.
     *
     * @param activity 새로운 Activity를 출력(start activity)하기 위한 최상위 UI context로서 Activity
     * @param callback 고객센터 화면의 결과를 반환하는 리스너
     */
    void show(@NonNull Activity activity, @NonNull final GamebaseCallback callback) {
        // csUrl comes only from launching info, so before the first onLaunchingInfo, or when it
        // carries no URL, this fails with 7001.
        if (csUrl == null || csUrl.isEmpty()) {
            callback.onCallback(GamebaseError.newError(CLASS_NAME, GamebaseError.UI_CONTACT_FAIL_INVALID_URL));
            return;
        }

        // The flag only triggers a log; a second web view is still opened.
        if (shown.getAndSet(true)) {
            Logger.e(TAG,
                    "Gamebase Contact WebView is already shown. Try to make and show it again. It can be multiple web views shown.");
        }

        WebViewLauncher.show(activity, csUrl, webViewConfig, new GamebaseCallback() {
            @Override
            public void onCallback(GamebaseException exception) {
                // Cleared before the caller's callback runs, so that callback can open the contact
                // screen again without the warning.
                shown.set(false);

                // Code 31 is neither logged nor reported. The caller receives null as if there
                // were no error.
                if (exception != null && exception.getCode() != GamebaseError.WEBVIEW_CLOSED_BY_USER) {
                    Logger.w(TAG, exception.toString());
                }

                // 사용자가 닫은 경우(코드 31)는 오류로 전달하지 않는다.
                if (exception != null && exception.getCode() == GamebaseError.WEBVIEW_CLOSED_BY_USER) {
                    callback.onCallback(null);
                    return;
                }

                callback.onCallback(exception);
            }
        }, extras, dataCallback);
    }

    @Override
    public void onLaunchingInfo(@NonNull LaunchingInfo launchingInfo) {
        this.launchingInfo = launchingInfo;
        // A null or empty URL here makes later show calls fail until newer launching info arrives.
        csUrl = launchingInfo.getCsUrl();
    }
}
