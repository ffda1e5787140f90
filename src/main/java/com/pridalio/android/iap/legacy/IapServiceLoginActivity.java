package com.pridalio.android.iap.legacy;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.milevo.mobill.api.exception.InAppExceptionType;
import com.pridalio.android.iap.ErrorInfo;
import com.pridalio.android.iap.IapClient;
import com.pridalio.android.iap.onestore.R;

/**
 * Runs the store's login for IapLegacyAdapter and reports it to the ErrorCallback in
 * CallbackRegistry, once. If the activity ends first, onDestroy reports FORCED_TERMINATION_ERROR.
 */
public class IapServiceLoginActivity extends Activity {

    // Instance variables
    private boolean resultDelivered;
    private IapClient iapClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iap_service_purchase);

        setProgressVisible(View.VISIBLE);

        // Without a registered callback there is nobody to report to, so the screen only closes.
        if (CallbackRegistry.getInstance().getErrorCallback() == null) {
            finish();
            return;
        }

        iapClient = InAppConfig.getInstance().getIapClient(this);
        iapClient.login(this, new IapClient.ErrorCallback() {
            @Override
            public void onResult(@NonNull ErrorInfo result) {
                deliverResult(result);
                setProgressVisible(View.GONE);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (!resultDelivered) {
            deliverResult(new ErrorInfo(InAppExceptionType.FORCED_TERMINATION_ERROR.getErrorCode(),
                                        InAppExceptionType.FORCED_TERMINATION_ERROR.getMessage()));
        }

        if (iapClient != null) {
            iapClient.release();
            iapClient = null;
        }
    }

    private void deliverResult(@NonNull ErrorInfo result) {
        // A login answer arriving after onDestroy reported FORCED_TERMINATION_ERROR is dropped.
        if (resultDelivered) {
            return;
        }
        resultDelivered = true;
        IapClient.ErrorCallback callback = CallbackRegistry.getInstance().getErrorCallback();
        if (callback != null) {
            callback.onResult(result);
        }
    }

    private void setProgressVisible(int visibleStatus) {
        View progressBar = findViewById(R.id.com_pridalio_iap_onestore_purchase_progress_bar);
        progressBar.setVisibility(visibleStatus);
    }
}
