/*
 * Hosts one purchase as a title-less screen with a progress bar. On creation it initializes the
 * billing library with the callback id passed in the Intent and, if that succeeds, starts
 * purchasing the serialized item from the same Intent. Lifecycle events and activity results are
 * forwarded to NEIAP. The inner PurchaseCallback delivers at most one result to the caller's
 * registered callback and then closes the screen; if the screen is destroyed before that, a
 * forced-termination error is sent instead.
 */
package com.milevo.mobill.api.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.milevo.common.INECallback;
import com.milevo.common.INEResult;
import com.milevo.mobill.api.R;
import com.milevo.mobill.api.exception.InAppExceptionType;
import com.milevo.mobill.service.NeloService;
import com.milevo.mobill.util.DebugLog;
import com.pridalio.android.iap.InAppPurchases;

/**
 * IAPActivity.
 */
public class IAPActivity extends Activity {

    /**
     * Shared between the purchase flow and onDestroy, so its isCalled flag decides which of the
     * two reports the outcome.
     */
    private final PurchaseCallback purchaseCallback = new PurchaseCallback();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.com_pridalio_iap_main);

        setProgressBarStatus(true);
        DebugLog.i("IAPActivity onCreate()");

        // When initialization fails no purchase starts, and the screen is left showing the
        // progress bar.
        if (initializeLibraries()) {
            purchaseProcess();
        }
    }

    private boolean initializeLibraries() {
        DebugLog.i("MOBILL initialize start");
        final boolean initResult;

        // A missing extra yields callback id 0.
        purchaseCallback.setCallbackId(getIntent().getIntExtra(NEIAP.CALLBACK_KEY, 0));
        initResult = NEIAP.initialize(IAPActivity.this, purchaseCallback);

        DebugLog.d("MOBILL initialize result: " + initResult);
        if (initResult) {
            // The log service is set up only once per process, with the configuration summary
            // string from InAppConfigurationManager as its user id.
            if (!NeloService.isInit()) {
                NeloService.init(getApplication(), "log-collector.example", 10006, "mobill-android", InAppPurchases.getSdkVersion());
                NeloService.setUserId(InAppConfigurationManager.getInstance().getConfigurationInfo());
            }
            return true;
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    private void purchaseProcess() {
        final INEItem item = (INEItem) getIntent().getSerializableExtra(NEIAP.ITEM_KEY);
        purchaseCallback.setCallbackId(getIntent().getIntExtra(NEIAP.CALLBACK_KEY, 0));
        NEIAP.purchase(IAPActivity.this, item, purchaseCallback);
    }

    private void notifyForcedTermination() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final InAppResult aResult = new InAppResult(
                        InAppExceptionType.FORCED_TERMINATION_ERROR.getErrorCode(),
                        InAppExceptionType.FORCED_TERMINATION_ERROR.getMessage());
                // Uses the callback id read from the Intent rather than the one stored in
                // PurchaseCallback; both come from the same extra.
                CallbackManager.getCallback(getIntent().getIntExtra(NEIAP.CALLBACK_KEY, 0)).onCallback(aResult, null);
                DebugLog.i("Forced Termination.");
            }
        });
    }

    private void setProgressBarStatus(final boolean enable) {
        findViewById(R.id.com_pridalio_iap_main_progress_bar).setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // back is ignored while purchasing
    }

    @Override
    public void onResume() {
        super.onResume();
        NEIAP.onResume();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        NEIAP.onRestart();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.i("purchase done");
        NEIAP.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting isCalled before posting means any purchase result still queued for the UI thread
        // is dropped, so the caller hears only the termination error.
        if (!purchaseCallback.isCalled) {
            purchaseCallback.isCalled = true;
            notifyForcedTermination();
        }
        NEIAP.onDestroy();
    }

    private class PurchaseCallback implements INECallback {
        private boolean isCalled = false;

        private int callbackId;

        void setCallbackId(final int id) {
            callbackId = id;
        }

        @Override
        public void onCallback(final INEResult result, final Object callbackData) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Checked on the UI thread, where onDestroy also sets the flag, so the first
                    // of the two wins and any later result is ignored.
                    if (!isCalled) {
                        isCalled = true;
                        DebugLog.i("PurchaseCallback onCallback = %s", result);
                        // The registry map is checked first so a missing id skips the call; the
                        // progress bar is hidden and the screen finished either way.
                        final INECallback callback = CallbackManager.callbacks.get(callbackId);
                        if (callback != null) {
                            CallbackManager.getCallback(callbackId).onCallback(result, callbackData);
                        }
                        setProgressBarStatus(false);
                        finish();
                    }
                }
            });
        }
    }
}
