/*
 * Builds its layout in code: a right-aligned bar with a close button sits above a WebView that
 * fills the remaining height. The WebView loads the URL from the launching intent. Navigations
 * whose URL starts with any prefix registered under this screen's key in WebViewLauncher are
 * intercepted. The intent's key ties this activity to its WebViewLauncher entry: the entry is
 * looked up on each navigation and released in onDestroy.
 */
package com.pridalio.android.gamebase;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pridalio.android.gamebase.base.ui.DisplayLanguage;

/**
 * The web view screen of WebViewLauncher: a close button over the page.
 */
public class GamebaseWebViewActivity extends Activity {
    private int key;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0 when the extra is missing. Every later lookup and the close notice use
        // this key.
        key = getIntent().getIntExtra(WebViewLauncher.EXTRA_KEY, 0);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.END);
        Button close = new Button(this);
        DisplayLanguage.LanguageSet texts = DisplayLanguage.getLanguageSet();
        // Falls back to the English label when no display language set is loaded.
        close.setText(texts == null ? "Close" : texts.common_close_button);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bar.addView(close);
        root.addView(bar);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The entry is looked up on every navigation. Once it is gone, pages load
                // normally.
                WebViewLauncher.Pending pending = WebViewLauncher.getPending(key);
                if (pending == null) {
                    return false;
                }
                for (String prefix : pending.extras) {
                    if (url.startsWith(prefix)) {
                        if (pending.dataCallback != null) {
                            pending.dataCallback.onCallback(url, null);
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        // Height 0 with weight 1 gives the WebView all the space left below the bar.
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        webView.loadUrl(getIntent().getStringExtra(WebViewLauncher.EXTRA_URL));
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the page history and closes the screen only when there is no
        // page left to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reached after the close button or back finishes the screen, so WebViewLauncher learns
        // that this key's screen is closed.
        WebViewLauncher.onClosed(key);
    }
}
