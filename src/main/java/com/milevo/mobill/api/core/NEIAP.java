package com.milevo.mobill.api.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.milevo.common.INECallback;
import com.milevo.common.INEResult;
import com.milevo.mobill.api.exception.InAppExceptionType;
import com.milevo.mobill.api.internal.RepositoryMaster;
import com.milevo.mobill.api.model.Item;
import com.milevo.mobill.util.DebugLog;
import com.milevo.mobill.util.ObjectUtils;
import com.pridalio.android.iap.logger.IapServiceLogger;

/**
 * Static entry point that holds one shared InternalInAppPurchase. Most entry points call
 * initialize first, and lifecycle hooks do nothing until it succeeds.
 */
public final class NEIAP {

  private static InternalInAppPurchase mMobill;

  final static String ITEM_KEY = "item";

  final static String CALLBACK_KEY = "callbackId";

  private static Context sContext = null;

  /**
   * On later calls, configuration and database opening are skipped and only the factory instance
   * is injected again. Returns false when configuration fails or no implementation exists for the
   * market. Only the second case reports UNSUPPORTED_MARKET to a non-null callback.
   */
  static boolean initialize(Context context, INECallback callback) {
    if (!ObjectUtils.isEmpty(mMobill)) {
      DebugLog.i("mMobill object is exist");
      setINEIAP(InAppFactoryManager.getInstance());
      return true;
    } else {
      DebugLog.d("mMobill is null");
      // Stored before configuration runs, so setINEIAP can initialize the service logger. It is
      // kept even if configuration fails.
      sContext = context.getApplicationContext();
      DebugLog.i("mMobill Configurations start");
      boolean returnValue = InAppConfigurationManager.getInstance().initialize(context.getApplicationContext(), callback);
      DebugLog.d("mMobill Configurations result: " + returnValue);
      if (!returnValue) {
        return false;
      }

      /**
       * Database manager open
       */
      RepositoryMaster.open(context.getApplicationContext());
      InternalInAppPurchase internalInAppPurchase = InAppFactoryManager.getInstance();
      if (internalInAppPurchase != null) {
        setINEIAP(internalInAppPurchase);
      } else {
        if (callback != null) {
          callback.onCallback(new InAppResult(InAppExceptionType.UNSUPPORTED_MARKET.getErrorCode(),
              InAppExceptionType.UNSUPPORTED_MARKET.getMessageWithMarketId(InAppConfiguration.inAppMarket.getMarketId())), null);
        }
        return false;
      }

      return true;
    }
  }

  private static void setINEIAP(InternalInAppPurchase inAppPurchase) {
    DebugLog.i("Inject IAP API interface");
    DebugLog.i("InAppConfigurationManager.getInstance().getMarket().getMarketId(): " + InAppConfigurationManager.getInstance().getMarket().getMarketId());
    DebugLog.i("InAppConfigurationManager.getInstance().getAppId(): " + InAppConfigurationManager.getInstance().getAppId());
    // The logger is initialized only after a context has been stored by the first initialize.
    if (sContext != null) {
      IapServiceLogger.initialize(sContext);
    }
    mMobill = inAppPurchase;
  }

  /**
   * Requires a prior successful initialize, because mMobill is used here without a null check.
   */
  static void purchase(Activity activity, INEItem item, INECallback callback) {
    mMobill.requestPurchase(activity, item, callback);
  }

  static void onResume() {
    if (mMobill != null) {
      mMobill.onResume();
    } else {
      DebugLog.d("mMobill is null");
    }
  }

  static void onRestart() {
    if (mMobill != null) {
      mMobill.onRestart();
    } else {
      DebugLog.d("mMobill is null");
    }
  }

  static void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (mMobill != null) {
      mMobill.onActivityResult(requestCode, resultCode, data);
    } else {
      DebugLog.d("mMobill is null");
    }
  }

  static void onDestroy() {
    if (mMobill != null) {
      mMobill.onDestroy();
    }
  }

  static Context getApplicationContext() {
    return sContext;
  }

  /*-------------------------------------------------------------
   * API
   ---------------------------------------------------------*/

  /**
   * 우리의 유저 식별번호를 등록한다. <br /> - 결제를 발생시킬 계정의 유저ID를 등록하는 함수이다. <br />
   * 
   * @param userId 유저ID
   */
  @Deprecated
  public static INEResult registerUserId(Object userId) {
    // String.valueOf turns a null userId into the text "null". The result is always success.
    InAppConfigurationManager.getInstance().registerUserId(String.valueOf(userId));
    return new InAppResult(true, 0, null);
  }

  /**
   * 결제가 필요한 아이템 정보를 생성한다. <br /> - 아이템의 고유번호(itemId)는 연동시 기재할 아이템의 고유번호를 의미한다. <br /> - 아이템의 통화 단위 (원=KRW, 달러=USD)를 입력한다. <br />
   * 
   * @param itemId 아이템의 고유번호
   * @param currency 아이템의 통화 단위 (원=KRW, 달러=USD)
   * @param price 아이템의 가격
   * @return 결제 인터페이스블럭의 Item 객체
   */
  @Deprecated
  public static INEItem createItem(long itemId, String currency, float price) {
    DebugLog.d("\uc544\uc774\ud15c\uc758 \uace0\uc720\ubc88\ud638::itemID: " + itemId);
    DebugLog.d("\uc544\uc774\ud15c\uc758 \ud1b5\ud654 \ub2e8\uc704::currency: " + currency);
    DebugLog.d("\uc544\uc774\ud15c\uc758 \uac00\uaca9::price: " + price);
    return new Item(itemId, currency, price);
  }

  /**
   * 결제를 실행한다. <br /> - 콜백을 등록하고 결제용 IAPActivity를 실행한다. <br />
   * 
   * @param activity 결제인터페이스블럭에 의해 실행될 엑티비티
   * @param item 결제를 발생시킬 아이템 정보를 담고 있는 객체
   * @param callback 결제 이후의 결과를 확인하기 위한 콜백 객체
   */
  @Deprecated
  public static void requestPurchase(Activity activity, INEItem item, INECallback callback) {
    // The callback is registered under a fresh id before the activity starts. IAPActivity receives
    // only the id, through CALLBACK_KEY.
    Integer callbackId = CallbackManager.getTransactionId();
    DebugLog.d("callbackId: " + callbackId);
    CallbackManager.registerCallback(callbackId, callback);
    
    DebugLog.i("Push IAPActivity");
    Intent i = new Intent(activity, IAPActivity.class);
    i.putExtra(ITEM_KEY, item);
    i.putExtra(CALLBACK_KEY, callbackId);
    activity.startActivity(i);
  }

  /**
   * 구매 성공 했으나, 아이템 소비가 되지 않은 구매내역들을 검색한다.
   * <ul>
   * <li>구매내역들이 리스트형태로 callback에 전달된다</li>
   * <li>아이템을 소비 하기 위해서는 {@link NEIAP#processesIncompletePurchases(Activity, INECallback)}을 호출하라</li>
   * </ul>
   * 
   * @param activity Context
   * @param callback 미소비된 아이템 검색 결과
   * 
   * @deprecated {@link NEIAP#processesIncompletePurchases(Activity, INECallback)}로 대체.
   */
  @Deprecated
  public static void queryIncompletePurchases(Activity activity, INECallback callback) {
    // The initialize result is ignored, and the call proceeds only if an instance exists
    // afterwards.
    initialize(activity.getApplicationContext(), callback);
    if (!ObjectUtils.isEmpty(mMobill)) {
      mMobill.queryIncompletePurchases(activity, callback);
    } else {
      DebugLog.d("mMobill is null");
    }
  }

  /**
   * 구매가능한 아이템 정보를 검색하고, 결과를 callback으로 전달한다. <br />
   * 
   * @param activity Context
   * @param callback 콜백
   */
  public static void queryItems(Activity activity, INECallback callback) {
    initialize(activity.getApplicationContext(), callback);
    if (!ObjectUtils.isEmpty(mMobill)) {
      mMobill.queryItems(activity, callback);
    } else {
      DebugLog.d("mMobill is null");
    }
  }

  public static void queryTCConsoleItems(Activity activity, INECallback callback) {
    initialize(activity.getApplicationContext(), callback);
    if (!ObjectUtils.isEmpty(mMobill)) {
      mMobill.queryTCConsoleItems(activity, callback);
    } else {
      DebugLog.d("mMobill is null");
    }
  }

  /**
   * 구매 성공 했으나, 아이템 소비가 되지 않은 구매내역들을 소비한다.
   * <ul>
   * <li>아이템 상태를 소비로 변경하고, 구매한 아이템을 사용할 수 있도록 한다</li>
   * </ul>
   * 
   * @param activity Context
   * @param callback 콜백
   */
  public static void processesIncompletePurchases(final Activity activity, final INECallback callback) {
    initialize(activity.getApplicationContext(), callback);
    // Captured locally so the async callback uses the same instance even if mMobill is replaced
    // later.
    final InternalInAppPurchase internalInAppPurchase = mMobill;
    if (!ObjectUtils.isEmpty(internalInAppPurchase)) {
      internalInAppPurchase.initializeForApi(activity, new INECallback() {
        public void onCallback(INEResult result, Object queryItemsResult) {
          if (!result.isSuccess()) {
            // A failure goes straight to the caller. On success, the query result must be a
            // JsonElement, and callback must not be null.
            callback.onCallback(result, queryItemsResult);
          } else {
            internalInAppPurchase.processesIncompletePurchases(activity, callback, (JsonElement) queryItemsResult);
          }
        }
      });
    } else {
      DebugLog.d("mMobill is null");
    }
  }

  /**
   * '아이템 정보'에서 발급 된 appId 값을 등록한다. <br/>
   * - 결제시 상품을 제공할 서버에서 발급받은 appId를 기재해야 한다. <br/>
   * 
   * @param appId 발급 받은 appId
   */
  public static void registerAppId(Object appId) {
    // appId must be a Long instance, for example 1000L. An Integer such as 1000 throws
    // ClassCastException.
    InAppConfigurationManager.getInstance().registerAppId((Long) appId);
  }

  /**
   * 결제 시 처리 될 실제 마켓을 지정한다. <br/>
   * 
   * @param marketId 실제 결제 마켓 ID
   */
  public static void registerMarketId(Object marketId) {
    // As with registerUserId, a null marketId becomes the text "null".
    InAppConfigurationManager.getInstance().registerMarketId(String.valueOf(marketId));
  }

  /**
   * debug, sandbox, 또는 live 중 한가지 모드를 지정한다. <br/>
   * 
   * @param serverPhase 서버 모드 (DEBUG, SANDBOX, LIVE)
   */
  public static void registerServerPhase(InAppServer serverPhase) {
    InAppConfigurationManager.getInstance().setServer(serverPhase);
  }
}
