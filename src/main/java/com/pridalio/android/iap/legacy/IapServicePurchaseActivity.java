/*
 * Runs a single purchase for IapLegacyAdapter. It reads the user id and product sequence from its
 * Intent, initializes an IapClient, requests the purchase and reports the outcome through the
 * purchase callback held in CallbackRegistry. Results from the client's own screens come back
 * through onActivityResult and are forwarded to the client. deliverResult reports at most once per
 * activity instance, and onDestroy reports FORCED_TERMINATION_ERROR if nothing was reported yet,
 * so a screen that closes early still produces an answer.
 */
package com.pridalio.android.iap.legacy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.milevo.mobill.api.exception.InAppExceptionType;
import com.pridalio.android.iap.ErrorInfo;
import com.pridalio.android.iap.IapClient;
import com.pridalio.android.iap.PaymentInfo;
import com.pridalio.android.iap.onestore.R;

public class IapServicePurchaseActivity extends Activity {

    // Inner constants
    public static final String EXTRA_USER_ID      = "userId";
    public static final String EXTRA_PRODUCT_SEQ  = "productSeq";

    /**
     * This request code is handed to the client for its purchase screen. onActivityResult forwards
     * every result to the client regardless of its code.
     */
    private static final int REQUEST_CODE_PURCHASE = 101;

    // Instance variables
    private boolean resultDelivered;
    /**
     * Null until init begins, and null again once onDestroy releases it, which also stops
     * onActivityResult from forwarding.
     */
    private IapClient iapClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iap_service_purchase);

        // The progress bar stays visible until the client's purchase callback hides it.
        setProgressVisible(View.VISIBLE);

        final Intent intent = getIntent();
        final String productSeq = intent.getStringExtra(EXTRA_PRODUCT_SEQ);
        final String userId     = intent.getStringExtra(EXTRA_USER_ID);

        CallbackRegistry registry = CallbackRegistry.getInstance();
        IapClient.PurchaseCallback callback = registry.getPurchaseCallback();
        // Without a registered callback there is nobody to report to, so the screen only closes.
        if (callback == null) {
            finish();
            return;
        }

        // These input checks report through the callback before any client exists, so onDestroy
        // has nothing to release on these paths.
        if (TextUtils.isEmpty(userId)) {
            deliverResult(new ErrorInfo(InAppExceptionType.AUTHORIZATION_ERROR.getErrorCode(),
                                        InAppExceptionType.AUTHORIZATION_ERROR.getMessage()), null);
            finish();
            return;
        }

        if (TextUtils.isEmpty(productSeq)) {
            deliverResult(new ErrorInfo(InAppExceptionType.INAPP_INITIALIZED_ERROR.getErrorCode(),
                                        "Product sequence cannot be null or empty."), null);
            finish();
            return;
        }

        // Unlike the adapter's queries, this client receives the activity itself as its context.
        iapClient = InAppConfig.getInstance().getIapClient(this);
        iapClient.init(new IapClient.InitCallback() {
            @Override
            public void onResult(@NonNull final ErrorInfo result) {
                // An init error is the purchase's result; no purchase is requested.
                if (result.isError()) {
                    deliverResult(result, null);
                    finish();
                    return;
                }
                // The purchase callback delivers the result, hides the progress bar and finishes.
                // finish leads to onDestroy, where resultDelivered is already true, so no
                // forced-termination error follows.
                iapClient.requestPurchase(IapServicePurchaseActivity.this, productSeq, userId, REQUEST_CODE_PURCHASE,
                        new IapClient.PurchaseCallback() {
                            @Override
                            public void onResult(@NonNull ErrorInfo result, @Nullable PaymentInfo paymentInfo) {
                                deliverResult(result, paymentInfo);
                                setProgressVisible(View.GONE);
                                finish();
                            }
                        });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (!resultDelivered) {
            deliverResult(new ErrorInfo(InAppExceptionType.FORCED_TERMINATION_ERROR.getErrorCode(),
                                        InAppExceptionType.FORCED_TERMINATION_ERROR.getMessage()), null);
        }

        if (iapClient != null) {
            iapClient.release();
            iapClient = null;
        }
    }

    private void deliverResult(@NonNull final ErrorInfo result, @Nullable final PaymentInfo paymentInfo) {
        // A client answer arriving after onDestroy reported FORCED_TERMINATION_ERROR is dropped.
        if (resultDelivered) {
            return;
        }
        CallbackRegistry registry = CallbackRegistry.getInstance();
        IapClient.PurchaseCallback callback = registry.getPurchaseCallback();
        if (callback != null) {
            callback.onResult(result, paymentInfo);
        }
        // The flag is set even when no callback is registered, so later calls and onDestroy add
        // nothing more.
        resultDelivered = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (iapClient != null) {
            // Results are forwarded only while a client exists. Before init and after onDestroy
            // they are ignored.
            iapClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setProgressVisible(int visibleStatus) {
        View progressBar = findViewById(R.id.com_pridalio_iap_onestore_purchase_progress_bar);
        progressBar.setVisibility(visibleStatus);
    }
}
