/*
 * Wraps another AbstractInAppPurchase and forwards every market operation and lifecycle event to
 * it, while putting its own status callback in front so that each purchase step is recorded in a
 * local purchase-log store. initializeInappHelper copies the shared payment, activity and callback
 * fields onto the wrapped object before starting it. When that helper reports it is ready, a
 * stored log for the current item and user is resumed; otherwise inventory is queried. A log is
 * saved as PURCHASED before signature verification, changed to CONSUMED before receipt
 * verification, and deleted on request. setInAppPurchase must run before any forwarding method,
 * since each one dereferences the wrapped object.
 */
package com.milevo.mobill.api.core;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.milevo.common.INECallback;
import com.milevo.mobill.api.internal.ActiveSearchUnconsumeDaoHelperFactory;
import com.milevo.mobill.api.internal.PurchaseLogDaoHelper;
import com.milevo.mobill.api.internal.PurchaseLogDaoHelperFactory;
import com.milevo.mobill.api.model.Payload;
import com.milevo.mobill.api.model.PurchaseLog;
import com.milevo.mobill.api.model.PurchaseStatus;
import com.milevo.mobill.util.DebugLog;
import com.pridalio.android.iap.logger.IapServiceLogger;

import java.util.List;

import org.json.JSONArray;

/**
 * 내부 처리용 인-앱 결제 재정의 클래스
 */
class InternalInAppPurchase extends AbstractInAppPurchase {

  private static final String TAG = InternalInAppPurchase.class.getSimpleName();

  /**
   * Wrapped purchase object that does the market-specific work; it stays null until
   * setInAppPurchase is called.
   */
  private AbstractInAppPurchase inAppPurchase;

  void setInAppPurchase(AbstractInAppPurchase inAppPurchase) {
    DebugLog.i("set inAppPurchase");
    this.inAppPurchase = inAppPurchase;
  }

  @Override
  public void initializeInappHelper() {
    DebugLog.d("initializeIabHelper()");
    // Copies this wrapper's state onto the wrapped object so it works with the same payment,
    // activity and callbacks. statusCallback gets mStatusCallback, not this object's own field, so
    // the wrapped object's progress events come back here for log handling.
    inAppPurchase.payment = payment;
    inAppPurchase.activity = activity;
    inAppPurchase.callback = callback;
    inAppPurchase.apiCallback = apiCallback;
    inAppPurchase.statusCallback = mStatusCallback;
     inAppPurchase.purchaseInInitialize = purchaseInInitialize;
    // Called only after the copies above, so the wrapped object starts with every field already
    // set.
    inAppPurchase.initializeInappHelper();
  }

  /**
   * DB에 완료되지 않은 구매 기록이 있으면 이어서 처리한다.
   * PURCHASED 상태이면 서명 검증을, CONSUMED 상태이면 영수증 검증을 다시 시도한다.
   *
   * @return 재처리를 시작했으면 true
   */
  private boolean checkIncompletedPurchaseLogs() {
    PurchaseLogDaoHelper helper = PurchaseLogDaoHelperFactory.createInstance();
    // Logs are keyed by market item id and current user session, so only this item's logs for this
    // user are resumed.
    boolean hasSavedObject = helper.hasElements(this.payment.getMarketItemId(), InAppConfigurationManager.getInstance().getUserSession());
    if (hasSavedObject) {
      IapServiceLogger.logDebug(payment, "InternalInAppPurchase::has IncompletedPurchaseLogs: " + hasSavedObject);
      List<PurchaseLog> purchaseLogs = helper.getAll(this.payment.getMarketItemId(), InAppConfigurationManager.getInstance().getUserSession());
      // Only the first log that is PURCHASED or CONSUMED is resumed, then the method returns; logs
      // in other states are skipped. Example: with [CONSUMED A, PURCHASED B], A goes to
      // verifyReceipt and B waits for a later initialization.
      for (PurchaseLog purchaseLog : purchaseLogs) {
        // The payload is rebuilt from the stored payment sequence and the current session.
        Payload sPayload = new Payload(purchaseLog.getPaymentSeq(), InAppConfigurationManager.getInstance().getUserSession());
        DebugLog.d("purchaseLog.getStatusString(): " + purchaseLog.getStatusString());
        if (purchaseLog.isPurchased()) {
          IapServiceLogger.logDebug(payment, purchaseLog, "InternalInAppPurchase::PurchaseLog in DB exist: call verifySignature");
          verifySignature(sPayload, purchaseLog.getReceipt(), purchaseLog.getSignature());
          return true;
        }
        if (purchaseLog.isConsumed()) {
          IapServiceLogger.logDebug(payment, purchaseLog, "InternalInAppPurchase::PurchaseLog in DB exist: call verifyReceipt");
          verifyReceipt(sPayload, purchaseLog.getReceipt(), purchaseLog.getSignature());
          return true;
        }
      }
    }
    // Also reached when logs exist but none is PURCHASED or CONSUMED, which leads the caller to
    // query inventory.
    return false;
  }

  /**
   * Callback handed to the wrapped object; it persists each step before passing it on.
   */
  private InAppPurchaseStatusCallback mStatusCallback = new InAppPurchaseStatusCallback() {
    @Override
    public void onInitializeInappHelper() {
      DebugLog.i("InAppPurchaseStatusCallback::checkIncompletedPurchaseLogs");
      boolean isStart = checkIncompletedPurchaseLogs();

      // 재처리할 구매 기록이 없으면 인벤토리 조회로 진행
      if (!isStart) {
        queryInventory();
      }
    }

    @Override
    public void needsLaunchPurchaseFlow(Payload payload) {
      launchPurchaseFlow(payload);
    }

    @Override
    public void needsVerificationSignature(Payload payload, Object... params) {
      // params[0] is the receipt and params[1] the signature, the same order that
      // checkIncompletedPurchaseLogs uses.
      // Fewer than two elements, or non-String values, throw here before anything is saved.
      final PurchaseLog purchaseLog = new PurchaseLog(payload.getPaymentSeq(), InternalInAppPurchase.this.payment.getMarketItemId(),
          InAppConfigurationManager.getInstance().getUserSession(), (String) params[0], (String) params[1], PurchaseStatus.PURCHASED,
          payload.getRequestTime());
      IapServiceLogger.logInfo(payment, purchaseLog, "needsVerificationSignature, purchaseLog insertOrUpdate");
      PurchaseLogDaoHelper purchaseLogDaoHelper = PurchaseLogDaoHelperFactory.createInstance();
      // Saving as PURCHASED before verification means an interrupted flow is picked up again by
      // checkIncompletedPurchaseLogs with verifySignature.
      purchaseLogDaoHelper.insertOrUpdate(purchaseLog);

      long appId = InAppConfigurationManager.getInstance().getAppId();
      String userId = InAppConfigurationManager.getInstance().getUserSession().getUserId();
      // Runs after the log is stored and before verification starts.
      ActiveSearchUnconsumeDaoHelperFactory.createInstance().updateActive(appId, userId);
      verifySignature(payload, params);
    }

    @Override
    public void needsConsumePurchase(Payload payload, Object... params) {
      DebugLog.i("consume purchase start");
      consumePurchase(payload, params);
    }

    @Override
    public void needsVerificationReceipt(Payload payload, Object... params) {
      // get purchaseLogDaoHelper and update purchase status(CONSUMED)
      final PurchaseLogDaoHelper purchaseLogDaoHelper = PurchaseLogDaoHelperFactory.createInstance();
      // Switching to CONSUMED first means a restart after this point resumes with verifyReceipt
      // instead of repeating signature verification.
      purchaseLogDaoHelper.update(payload.getPaymentSeq(), PurchaseStatus.CONSUMED);
      IapServiceLogger.logInfo(payment, payload, "needsVerificationReceipt, purchaseLog status update PURCHASED --> CONSUMED");

      verifyReceipt(payload, params);
    }

    @Override
    public void needsDeletePurchaseLog(String paymentSeq) {
      PurchaseLogDaoHelper purchasedData = PurchaseLogDaoHelperFactory.createInstance();
      // Once deleted, the log is no longer found by checkIncompletedPurchaseLogs, so later
      // initializations go straight to inventory.
      purchasedData.delete(paymentSeq);
      IapServiceLogger.logInfo(payment, "paymentSeq: " + paymentSeq + ", purchaseLog delete");
    }
  };

  /**
   * Only passes the requester to the superclass; the wrapped object still has to be set with
   * setInAppPurchase.
   */
  InternalInAppPurchase(AbstractInAppRequester bridge) {
    super(bridge);
    DebugLog.i("set requester");
  }

  /**
   * This and the other overrides below only add a debug log before forwarding, with no
   * purchase-log handling of their own.
   */
  @Override
  public void queryInventory() {
    DebugLog.d("queryInventory()");
    inAppPurchase.queryInventory();
  }

  @Override
  public void launchPurchaseFlow(Payload payload) {
    DebugLog.d("launchPurchaseFlow()");
    inAppPurchase.launchPurchaseFlow(payload);
  }

  @Override
  public void verifySignature(Payload payload, Object... params) {
    DebugLog.d("verifySignature()");
    inAppPurchase.verifySignature(payload, params);
  }

  @Override
  public void consumePurchase(Payload payload, Object... params) {
    DebugLog.d("consumePurchase()");
    inAppPurchase.consumePurchase(payload, params);
  }

  @Override
  public void verifyReceipt(Payload payload, Object... params) {
    DebugLog.d("verifyReceipt()");
    inAppPurchase.verifyReceipt(payload, params);
  }

  @Override
  public void queryItemDetails(Activity activity, JSONArray skuListArray, INECallback callback) {
    DebugLog.d("queryItemDetails()");
    inAppPurchase.queryItemDetails(activity, skuListArray, callback);
  }

  @Override
  public void processesIncompletePurchases(Activity activity, INECallback callback, JsonElement jsonElement) {
    DebugLog.d("processesIncompletePurchases()");
    inAppPurchase.processesIncompletePurchases(activity, callback, jsonElement);
  }

  /**
   * Lifecycle events are forwarded unchanged, so the wrapped object receives the same activity
   * callbacks as this wrapper.
   */
  @Override
  public void onResume() {
    DebugLog.d("onResume()");
    inAppPurchase.onResume();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    DebugLog.d("InternalInAppPurchase.onActivityResult()");
    inAppPurchase.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onDestroy() {
    DebugLog.d("onDestroy()");
    inAppPurchase.onDestroy();
  }

  @Override
  public void onRestart() {
    DebugLog.d("onRestart()");
    inAppPurchase.onRestart();
  }
}
