package com.pridalio.android.gamebase;

import android.app.Activity;
import android.content.Intent;

import com.pridalio.android.gamebase.base.GamebaseError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows a page in GamebaseWebViewActivity. When the user closes it, the callback gets error 31.
 * A link whose URL starts with one of the extras is not opened; its URL goes to the data
 * callback instead.
 */
public final class WebViewLauncher {
    static final String DOMAIN = "com.pridalio.android.gamebase.WebViewLauncher";
    static final String EXTRA_URL = "url";
    static final String EXTRA_KEY = "key";

    static class Pending {
        final GamebaseCallback callback;
        final List<String> extras;
        final GamebaseDataCallback<String> dataCallback;

        Pending(GamebaseCallback callback, List<String> extras, GamebaseDataCallback<String> dataCallback) {
            this.callback = callback;
            this.extras = extras == null ? new ArrayList<String>() : extras;
            this.dataCallback = dataCallback;
        }
    }

    private static final AtomicInteger nextKey = new AtomicInteger();
    private static final Map<Integer, Pending> pendings = new ConcurrentHashMap<>();

    private WebViewLauncher() {
    }

    public static void show(Activity activity, String url, GamebaseWebViewConfiguration configuration,
            GamebaseCallback callback, List<String> extras, GamebaseDataCallback<String> dataCallback) {
        int key = nextKey.incrementAndGet();
        Intent intent = new Intent(activity, GamebaseWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_KEY, key);
        pendings.put(key, new Pending(callback, extras, dataCallback));
        activity.startActivity(intent);
    }

    static Pending getPending(int key) {
        return pendings.get(key);
    }

    /**
     * The screen is gone: the callback gets WEBVIEW_CLOSED_BY_USER, once.
     */
    static void onClosed(int key) {
        Pending pending = pendings.remove(key);
        if (pending != null && pending.callback != null) {
            pending.callback.onCallback(GamebaseError.newError(DOMAIN, GamebaseError.WEBVIEW_CLOSED_BY_USER));
        }
    }
}
