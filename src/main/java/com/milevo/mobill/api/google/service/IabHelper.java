/*
 * Drives purchases through the in-app billing service connected at startSetup: every operation
 * first needs a finished setup, and the async ones claim a single busy flag that flagEndAsync
 * releases. Worker threads for inventory and consume post results through a main-looper Handler,
 * while a purchase keeps its listener and request code until the host passes the store screen's
 * result to handleActivityResult. Failures become IabResult values holding either the service's
 * response code or one of the helper's negative codes. dispose clears the service, setup state,
 * waiting purchase listener and busy flag.
 */
package com.milevo.mobill.api.google.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.milevo.mobill.api.google.model.Purchase;
import com.milevo.mobill.api.google.model.SkuDetails;
import com.milevo.mobill.api.google.util.IabException;
import com.milevo.mobill.util.DebugLog;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper over the Google Play in-app billing service (version 3). Setup is synchronous; inventory
 * queries and consumes run on a worker thread and report on the main thread; a purchase reports
 * from handleActivityResult, or at once when the store refuses it. One asynchronous operation at a
 * time: starting another throws IllegalStateException.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Helper-made codes are negative, so they stay apart from the service codes such as 0 and 8
     * above.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Activity mActivity;
    /**
     * Bound to the main looper, so worker-thread results reach listeners on the main thread
     * whatever thread started the operation.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private InAppBillingService mService;
    private boolean mSetupDone;
    private boolean mDebugLog;
    /**
     * Guarded by the synchronized flag methods; mAsyncOperation only names the running operation
     * for the busy error message.
     */
    private boolean mAsyncInProgress;
    private String mAsyncOperation = "";

    /**
     * Matched in handleActivityResult; both mean something only while a purchase waits for the
     * store screen's result.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Activity activity) {
        mActivity = activity;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public void enableDebugLogging(boolean enable) throws IabException {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service and checks in-app billing support.
     */
    public void startSetup(OnIabSetupFinishedListener listener) throws IabException {
        // A second setup is refused with an exception, not a listener report; after dispose
        // mSetupDone is false again, so setup may run anew.
        if (mSetupDone) {
            throw new IabException(IABHELPER_UNKNOWN_ERROR, "IAB helper is already set up.");
        }
        logDebug("Starting in-app billing setup.");
        mService = InAppBillingService.connect(mActivity);
        int response = mService.isBillingSupported(API_VERSION, mActivity.getPackageName(), ITEM_TYPE_INAPP);
        // On any non-zero answer the service reference is dropped and mSetupDone stays false, so
        // later operations fail checkSetupDone.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            mService = null;
            listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
            return;
        }
        mSetupDone = true;
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void dispose() {
        logDebug("Disposing.");
        // A purchase awaiting its result is abandoned: with the listener null,
        // handleActivityResult returns false. Worker threads already running still post to the
        // listeners they captured.
        mSetupDone = false;
        mService = null;
        mPurchaseListener = null;
        mAsyncInProgress = false;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // Setup and busy checks throw IllegalStateException on the caller's thread instead of
        // reporting to the listener; the busy flag is claimed before the service call.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");

        Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mActivity.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
        int response = buyIntentBundle.getInt("RESPONSE_CODE");
        // A refused buy intent releases the busy flag and reports the service's code with a null
        // purchase before any screen starts.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            logDebug("Unable to buy item, Error response: " + response);
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            return;
        }

        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        // Saved before the screen starts so handleActivityResult can recognise the matching
        // result.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        try {
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Undoes the flag and listener claimed above so another purchase can start.
            flagEndAsync();
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * Takes the store screen's result. Returns false when it is not the purchase's request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no purchase waiting, leaves the result to the caller's
        // other handlers.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared and the flag released before the listener runs, so a repeated delivery of the
        // same result returns false and the listener may start a new operation.
        mPurchaseListener = null;
        flagEndAsync();

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as success, so then only resultCode and the two
        // data extras decide the outcome.
        int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // Worked cases: RESULT_OK with response 1 reports code 1; RESULT_CANCELED reports -1005
        // whatever the response; any other resultCode reports -1006.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            // Even a success code needs both extras, since a Purchase is built from both.
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            try {
                Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchashing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Owned purchases, and the details of moreSkus when querySkuDetails is set.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // Runs the service calls on the calling thread; queryInventoryAsync calls it from a worker
        // thread.
        checkSetupDone("queryInventory");
        Inventory inventory = new Inventory();
        Bundle owned = mService.getPurchases(API_VERSION, mActivity.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt("RESPONSE_CODE");
        // Errors are thrown as IabException with the service's code, which queryInventoryAsync
        // turns into the listener's IabResult.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "Error refreshing inventory (querying owned items).");
        }
        ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        try {
            // The data and signature lists are paired by index: the i-th signature belongs to the
            // i-th purchase JSON.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
            }
            // Details are fetched only when asked for and moreSkus has entries; otherwise the
            // inventory holds purchases alone. The list is copied because the Bundle takes an
            // ArrayList.
            if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
                Bundle details = mService.getSkuDetails(API_VERSION, mActivity.getPackageName(), ITEM_TYPE_INAPP, query);
                response = details.getInt("RESPONSE_CODE");
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying prices of items).");
                }
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    inventory.addSkuDetails(new SkuDetails(json));
                }
            }
        } catch (JSONException e) {
            // Malformed purchase or details JSON becomes code -1002, and the partly filled
            // inventory is discarded.
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return inventory;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        // Checks and the flag claim happen before the thread starts, so a busy or unset helper
        // throws to the caller synchronously.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                // Starts as success and is replaced on failure, when inventory stays null; the
                // message then carries IabException's suffix, e.g. code 6 gives "... (querying
                // owned items). (response: 6)".
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreSkus);
                } catch (IabException e) {
                    result = new IabResult(e.getResponse(), e.getMessage());
                }
                // Released on the worker thread before posting, so by the time the listener runs
                // the helper already accepts a new operation.
                flagEndAsync();
                final IabResult resultFinal = result;
                final Inventory inventoryFinal = inventory;
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(resultFinal, inventoryFinal);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) {
        final List<Purchase> purchases = new ArrayList<Purchase>();
        purchases.add(purchase);
        // The single-purchase form wraps the purchase in a one-element list and unwraps index 0 of
        // both lists for its listener.
        consumeAsyncInternal(purchases, new OnConsumeMultiFinishedListener() {
            @Override
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                listener.onConsumeFinished(purchases.get(0), results.get(0));
            }
        });
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        consumeAsyncInternal(purchases, listener);
    }

    private void consumeAsyncInternal(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                // Purchases are consumed one after another, and results keeps their order, one
                // IabResult per purchase at the same index.
                for (Purchase purchase : purchases) {
                    results.add(consume(purchase));
                }
                flagEndAsync();
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        }).start();
    }

    private IabResult consume(Purchase purchase) {
        // Read once into a local, so a dispose during the loop gives later purchases a -1001
        // result instead of a call on a cleared field.
        InAppBillingService service = mService;
        if (service == null) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service disconnected.");
        }
        int response = service.consumePurchase(API_VERSION, mActivity.getPackageName(), purchase.getToken());
        // A not-owned answer (8) still gets the error message here; IabResult.isConsumeSuccess
        // counts it as consumed.
        if (response == BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Successful consume of sku " + purchase.getSku());
        }
        return new IabResult(response, "Error consuming sku " + purchase.getSku());
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Synchronized so the test and set are one step across the main and worker threads; a second
     * async operation throws instead of waiting.
     */
    private synchronized void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation("
                    + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            DebugLog.d("IabHelper: %s", msg);
        }
    }
}
