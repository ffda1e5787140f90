/*
 * Runs the in-app purchase steps on the device, with a confirmation dialog in place of a store, a
 * fixed receipt string and a fixed USD 0.99 price. The base class's statusCallback moves the flow
 * between steps. queryInventory asks it to launch the purchase flow, and launchPurchaseFlow shows
 * the dialog. Pressing OK leads to signature verification, then to consumption, which reports back
 * at once, and then to receipt verification. Receipt verification sends the purchase to the server
 * through the requester. On success it deletes the purchase log and hands the server's receipt to
 * callback. The steps share the inherited payment, activity, callback and statusCallback fields,
 * and payment.toString() carries the currency and price from the dialog step to verifyReceipt.
 */
package com.milevo.mobill.api.local;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.milevo.common.INECallback;
import com.milevo.common.INEResult;
import com.milevo.mobill.api.R;
import com.milevo.mobill.api.core.AbstractInAppPurchase;
import com.milevo.mobill.api.core.AbstractInAppRequester;
import com.milevo.mobill.api.core.InAppCallback;
import com.milevo.mobill.api.core.InAppConfigurationManager;
import com.milevo.mobill.api.core.InAppResult;
import com.milevo.mobill.api.exception.InAppExceptionType;
import com.milevo.mobill.api.exception.InAppRuntimeException;
import com.milevo.mobill.api.model.Payload;
import com.milevo.mobill.api.model.Payment;
import com.milevo.mobill.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Local InApp-Purchase Task
 */
class LocalInAppPurchase extends AbstractInAppPurchase {

    private static final String TAG = "[" + LocalInAppPurchase.class.getSimpleName() + "]";

    private static final String TEST_CURRENCY = "USD";
    /**
     * Boxed Float, so it can be passed straight to payment.setPrice.
     */
    private static final Float TEST_PRICE = 0.99F;
    private static final String TEST_MARKET_MOCK_RECEIPT = "receipt";

    public LocalInAppPurchase(AbstractInAppRequester requester) {
        super(requester);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.d("LocalInAppPurchase.onActivityResult()");
    }

    @Override
    public void initializeInappHelper() {
        DebugLog.d("LocalInAppPurchase.initializeInappHelper()");
        // No store connection has to be set up, so the ready signal is sent at once, on the
        // calling thread.
        onInappHelperReady();
    }

    @Override
    public void queryItemDetails(Activity activity, JSONArray orderItemIds, INECallback callback) {
        // No store prices here: the server's items are returned as they are.
        callback.onCallback(new InAppResult(true, SUCCESS_CODE, "success"), orderItemIds);
    }

    @Override
    public void processesIncompletePurchases(Activity activity, INECallback callback, JsonElement queryItemsResult) {
        // No store holds unfinished purchases here: both lists are empty.
        JSONObject toReturnResult = new JSONObject();
        setResultForProcessesIncompletePurchases(toReturnResult, new ArrayList<JSONObject>(), new ArrayList<JSONObject>());
        callback.onCallback(new InAppResult(true, SUCCESS_CODE, "success"), toReturnResult);
    }

    @Override
    public void queryInventory() {
        DebugLog.d("LocalInAppPurchase.queryInventory()");
        // Reads payment.getPaymentSeq(), so payment must already be set on the base class before
        // this step.
        Payload mPayload = new Payload(payment.getPaymentSeq(), InAppConfigurationManager.getInstance().getUserSession());
        statusCallback.needsLaunchPurchaseFlow(mPayload);
    }

    @Override
    public void launchPurchaseFlow(Payload payload) {
        DebugLog.d("LocalInAppPurchase.launchPurchaseFlow()");
        // The payload goes through the dialog as an encoded string, and the listener decodes it
        // again with getPayloadByEncodedValue.
        showPurchaseComponent(getEncodedPayloadString(payload), purchaseFinishedListener);
    }

    @Override
    public void verifySignature(Payload payload, Object... arguments) {
        // The only check is the argument count. Two values are expected: the receipt and the
        // payment string that purchaseFinishedListener sends. Any other count sends an error
        // result to callback and ends the flow.
        if (arguments.length != 2) {
            InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), "Receipt or Payment Info is invalid.");
            callback.onCallback(aResult, null);
            return;
        }

        statusCallback.needsConsumePurchase(payload);
    }

    @Override
    public void consumePurchase(Payload payload, Object... arguments) {
        DebugLog.d("LocalInAppPurchase.consumePurchase()");
        // consumeAsync calls the listener on the calling thread, so needsVerificationReceipt has
        // already been reached when this method returns.
        consumeAsync(getEncodedPayloadString(payload), consumedFinishedListener);
    }

    @Override
    public void verifyReceipt(final Payload payload, Object... arguments) {
        if (arguments.length != 2) {
            InAppResult aResult = new InAppResult(InAppExceptionType.INAPP_PURCHASE_ERROR.getErrorCode(), "Receipt or Payment Info is invalid.");
            callback.onCallback(aResult, null);
            return;
        }

        // Both arguments are cast to String. arguments[1] must be JSON that Gson can map to
        // Payment, which is what payment.toString() is expected to produce.
        String mReceipt = (String) arguments[0];
        Payment mPayment = new Gson().fromJson((String) arguments[1], Payment.class);

        DebugLog.i("Consumption is SUCCESS! receipt = %s, Payload = %s, Payment = %s", mReceipt, payload, mPayment);

        final JSONObject params = new JSONObject();
        try {
            params.put("paymentSeq", payload.getPaymentSeq());
            params.put("userKey", payload.getUserSession().getUserId());
            params.put("userChannel", payload.getUserSession().getUserChannel());
            params.put("receipt", mReceipt);
            params.put("currency", mPayment.getCurrency());
            params.put("price", mPayment.getPrice());
        } catch (JSONException e) {
            // A JSONException becomes an unchecked InAppRuntimeException, so the caller of
            // verifyReceipt sees it directly.
            throw new InAppRuntimeException(e.getMessage());
        }
        // The server request is started from the UI thread, and its result is handled in the
        // nested callback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requester.requestVerification(params, new InAppCallback<JsonElement>() {
                    @Override
                    public void onCallback(INEResult result, JsonElement callbackData) {
                        // On failure the server's result goes to callback unchanged, and the
                        // purchase log is not deleted.
                        if (!result.isSuccess()) {
                            LocalInAppPurchase.this.callback.onCallback(result, callbackData);
                            return;
                        }

                        // If the server data cannot be parsed, receipt stays null. Success is
                        // still reported and the log is still deleted.
                        JSONObject receipt = null;
                        try {
                            receipt = new JSONObject(callbackData.toString());
                        } catch (JSONException e) {
                            DebugLog.e(e);
                        }
                        // The log is deleted before the caller hears of the success, so the
                        // purchase is not processed again afterwards.
                        LocalInAppPurchase.this.statusCallback.needsDeletePurchaseLog(payload.getPaymentSeq());
                        LocalInAppPurchase.this.callback.onCallback(result, receipt);
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        DebugLog.d("LocalInAppPurchase.onDestroy()");
    }

    @Override
    public void onResume() {
        DebugLog.d("LocalInAppPurchase.onResume()");
    }

    @Override
    public void onRestart() {

    }

    /**
     * The runnable sleeps one second on the UI thread and then shows a dialog that cannot be
     * cancelled. Pressing OK is therefore the only way forward, and it passes the encoded payload
     * and the fixed receipt to the listener.
     */
    private void showPurchaseComponent(final String encodedPayload, final LocalPurchasedFinishedListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.com_pridalio_iap_title_dialog_purchase);
                    builder.setMessage(R.string.com_pridalio_iap_notify_purchase_complete);
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DebugLog.d("OK Clicked.");
                            listener.onCallback(encodedPayload, TEST_MARKET_MOCK_RECEIPT);
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } catch (InterruptedException e) {
                    DebugLog.e(e);
                }
            }
        });
    }

    private void consumeAsync(String encodedPayload, LocalConsumedFinishedListener listener) {
        listener.onCallback(encodedPayload, TEST_MARKET_MOCK_RECEIPT);
    }

    /**
     * Currency and price are set on the shared payment before payment.toString() is sent along.
     * For example, USD and 0.99 then reach verifyReceipt, which parses them back into a Payment.
     */
    private LocalPurchasedFinishedListener purchaseFinishedListener = new LocalPurchasedFinishedListener() {
        @Override
        public void onCallback(String encodedPayload, String receipt) {
            DebugLog.d("LocalPurchasedFinishedListener.onCallback");
            payment.setCurrency(TEST_CURRENCY);
            payment.setPrice(TEST_PRICE);
            Payload sPayload = getPayloadByEncodedValue(encodedPayload);
            // Sends two extra arguments, the receipt and the payment string, which matches the
            // count that verifySignature checks for.
            statusCallback.needsVerificationSignature(sPayload, receipt, payment.toString());
        }
    };

    /**
     * Sends payment.toString() again, so it still carries the currency and price set by
     * purchaseFinishedListener. verifyReceipt needs these two values.
     */
    private LocalConsumedFinishedListener consumedFinishedListener = new LocalConsumedFinishedListener() {
        @Override
        public void onCallback(String encodedPayload, String receipt) {
            Payload mPayload = getPayloadByEncodedValue(encodedPayload);
            statusCallback.needsVerificationReceipt(mPayload, receipt, payment.toString());
        }
    };

    /**
     * Has the same shape as LocalConsumedFinishedListener, but is a separate type so that the
     * purchase step and the consume step each take their own listener.
     */
    interface LocalPurchasedFinishedListener {
        void onCallback(String payloadString, String receipt);
    }

    interface LocalConsumedFinishedListener {
        void onCallback(String payloadString, String receipt);
    }
}
