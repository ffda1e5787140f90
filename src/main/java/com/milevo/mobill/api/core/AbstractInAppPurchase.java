/*
 * Drives in-app purchases and item queries against an IAP server through an
 * AbstractInAppRequester, leaving market helper setup to subclasses through initializeInappHelper.
 * Each entry point stores the activity, the caller's callback and a fresh Payment under a static
 * lock. A purchase first reserves the item and then initializes the helper. A query sets
 * apiCallback and initializes the helper at once. When the subclass calls onInappHelperReady,
 * purchaseInInitialize decides whether statusCallback continues a purchase or apiCallback
 * continues a query. These fields are per instance, so each new call replaces the state that async
 * callbacks of an earlier call will read.
 */
package com.milevo.mobill.api.core;

import android.app.Activity;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.milevo.common.INECallback;
import com.milevo.common.INEResult;
import com.milevo.mobill.api.exception.InAppExceptionType;
import com.milevo.mobill.api.exception.InAppRuntimeException;
import com.milevo.mobill.api.internal.ActiveSearchUnconsumeDaoHelperFactory;
import com.milevo.mobill.api.internal.PurchaseLogDaoHelper;
import com.milevo.mobill.api.internal.PurchaseLogDaoHelperFactory;
import com.milevo.mobill.api.model.Payload;
import com.milevo.mobill.api.model.Payment;
import com.milevo.mobill.util.CodecUtils;
import com.milevo.mobill.util.DebugLog;
import com.milevo.mobill.util.JsonHelper;
import com.pridalio.android.iap.logger.IapServiceLogger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractInAppPurchase implements IPurchase, InAppPurchaseHandler,
		InAppPurchaseAPIHandler {

	public static final String TAG = "[InAppPurchase]";

	/**
	 * requestPurchase sets this to true and the query entry points set it to false.
	 * onInappHelperReady reads it to choose which callback is told that the helper is ready.
	 */
	protected boolean purchaseInInitialize;
	protected Activity activity;
	/**
	 * This class never assigns it, yet onInappHelperReady dereferences it on the purchase path.
	 */
	protected InAppPurchaseStatusCallback statusCallback;
	protected AbstractInAppRequester requester;
	protected INECallback callback;
	/**
	 * Continuation run by onInappHelperReady on the query paths. Each query entry point replaces
	 * it.
	 */
	protected INECallback apiCallback;
	/**
	 * Every entry point except queryIncompletePurchases replaces it with a new Payment for the
	 * configured app id. requestPurchase later fills in the reservation fields.
	 */
	protected Payment payment;

	public static final int SUCCESS_CODE = 0;

	public static final int FAIL_CONNECTION_SERVER_CODE = 2110;

	public static final boolean DEFAULT_DUPLICATED_ITEM_SKIP_STATUS = false;

	/**
	 * The lock is static, so it serializes field updates across all instances. It guards only the
	 * assignments, not the later async callbacks that read these fields.
	 */
	private static final Object LOCK = new Object();

	public AbstractInAppPurchase(AbstractInAppRequester requester) {
		this.requester = requester;
	}

	@Override
	public abstract void processesIncompletePurchases(final Activity aActivity,
			final INECallback mCallback, JsonElement itemsToProcessJson);

	/**
	 * An unregistered user is rejected synchronously with AUTHORIZATION_ERROR. Otherwise the
	 * reservation runs on the UI thread: a failure goes straight to the caller, and a success
	 * copies the reservation data into the payment and initializes the helper.
	 */
	@Override
	public void requestPurchase(final Activity mActivity, final INEItem aItem,
			final INECallback mCallback) {
		DebugLog.d("item: %s ", aItem);

		synchronized (LOCK) {
			this.activity = mActivity;
			this.callback = mCallback;
			this.payment = new Payment(InAppConfigurationManager.getInstance().getAppId());
			// Routes helper readiness to statusCallback, so the purchase continues instead of a
			// query.
			this.purchaseInInitialize = true;
		}
		DebugLog.i("this.payment: " + payment.toString());

		// check user authorization
		if (!InAppConfigurationManager.getInstance().isRegisteredUser()) {
			InAppResult aResult = new InAppResult(InAppExceptionType.AUTHORIZATION_ERROR
					.getErrorCode(), InAppExceptionType.AUTHORIZATION_ERROR.getMessage());
			IapServiceLogger.logError(payment, aResult, "userid not registered.");
			this.callback.onCallback(aResult, null);
		} else {
			// run the request on the UI thread
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// (1)Request reservation.
					requester.requestReservation(aItem, new InAppCallback<JsonElement>() {

						@Override
						public void onCallback(INEResult aResult, JsonElement callbackData) {
							IapServiceLogger.logInfo(payment, aResult, "reservation finished");
							if (!aResult.isSuccess()) {
								mCallback.onCallback(aResult, callbackData);
							} else {
								// (2)request reservation callback with data.
								JsonObject reservationResponse = (JsonObject) callbackData;

								// A successful reservation is cast to JsonObject and must contain
								// paymentSeq, otherwise get returns null and getAsString throws.
								// marketItemId and marketAppId are optional and stay null when
								// absent.
								String paymentSeq = reservationResponse.get("paymentSeq")
										.getAsString();
								String marketItemId = null;
								if (reservationResponse.has("marketItemId")) {
									marketItemId = reservationResponse.get("marketItemId")
											.getAsString();
								}
								String marketAppId = null;
								if (reservationResponse.has("marketAppId")) {
									marketAppId = reservationResponse.get("marketAppId")
											.getAsString();
								}

								// payment here is the field as read when the callback runs. It
								// therefore belongs to the most recent entry point call, not
								// necessarily this one.
								synchronized (LOCK) {
									payment.setItemId(String.valueOf(aItem.getItemId()));
									payment.setStatus(Payment.PaymentStatus.RESERVED);
									payment.setPaymentSeq(paymentSeq);
									payment.setMarketItemId(marketItemId);
									payment.setMarketAppId(marketAppId);

									// (3) Request billing authorization with
									// paymentSequence.
									initializeInappHelper();
								}
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Does not touch the shared fields or the helper. It captures appId and userId before posting,
	 * so the async callback uses the values from call time.
	 */
	@Override
	public final void queryIncompletePurchases(final Activity mActivity,
			final INECallback mCallback) {

		// check user authorization
		if (!InAppConfigurationManager.getInstance().isRegisteredUser()) {
			InAppResult aResult = new InAppResult(InAppExceptionType.AUTHORIZATION_ERROR
					.getErrorCode(), InAppExceptionType.AUTHORIZATION_ERROR.getMessage());
			IapServiceLogger.logError(null, aResult, "userid not registered.");
			mCallback.onCallback(aResult, null);
		} else {
			final long appId = InAppConfigurationManager.getInstance().getAppId();
			final String userId = InAppConfigurationManager.getInstance().getUserSession()
					.getUserId();
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// (1) get incomplete purchase list from IAP server.
					requester.queryIncompletedPurchases(new InAppCallback<JsonElement>() {
						@Override
						public void onCallback(INEResult aResult, JsonElement callbackData) {
							if (!aResult.isSuccess()) {
								IapServiceLogger.logError(null, aResult,
										"queryIncompletedPurchases finished");
								mCallback.onCallback(aResult, callbackData);
							} else {
								// If parsing fails, this empty array remains the data, so the
								// caller still gets the success result with no items.
								JSONArray itemContainer = new JSONArray();
								try {
									itemContainer = new JSONArray(callbackData.toString());
									// When the server reports no incomplete purchases,
									// updateNonActive is called for this appId and userId.
									if (itemContainer.length() == 0) {
										ActiveSearchUnconsumeDaoHelperFactory.createInstance()
												.updateNonActive(appId, userId);
									}
								} catch (JSONException e) {
									DebugLog.e(e);
									IapServiceLogger.logError(null, e);
								}
								mCallback.onCallback(aResult, itemContainer);
							}
						}
					});
				}
			});
		}
	}

	/**
	 * After the helper is ready, apiCallback fetches the server item list. It stores marketAppId
	 * on the payment and passes the list to the subclass's queryItemDetails, which reports to
	 * mCallback. A helper failure goes straight to the caller.
	 */
	@Override
	public final void queryItems(final Activity mActivity, final INECallback mCallback) {
		synchronized (LOCK) {
			this.activity = mActivity;
			this.purchaseInInitialize = false;
			this.payment = new Payment(InAppConfigurationManager.getInstance().getAppId());
			this.callback = mCallback;
			// Captured so the nested callbacks can reach this instance's payment and
			// queryItemDetails.
			final AbstractInAppPurchase purchase = this;
			apiCallback = new INECallback() {
				@Override
				public void onCallback(INEResult aResult, Object obj) {
					if (!aResult.isSuccess()) {
						mCallback.onCallback(aResult, obj);
					} else {
						requester.queryItems(new InAppCallback<JsonElement>() {
							@Override
							public void onCallback(INEResult aResult, JsonElement callbackData) {
								IapServiceLogger.logInfo(payment, aResult,
										"queryItems::queryItems finished");
								if (!aResult.isSuccess()) {
									mCallback.onCallback(aResult, callbackData);
								} else {
									JSONArray itemList = null;
									String marketAppId = null;
									// getJSONArray runs before getString. If marketAppId is
									// missing, itemList is set while marketAppId stays null. If
									// itemList is missing, both stay null and are passed on as
									// null.
									try {
										JSONObject itemContainer = new JSONObject(callbackData
												.toString());
										itemList = itemContainer.getJSONArray("itemList");
										marketAppId = itemContainer.getString("marketAppId");
									} catch (JSONException e) {
										DebugLog.e(e);
										IapServiceLogger.logError(payment, e);
									}
									purchase.payment.setMarketAppId(marketAppId);
									purchase.queryItemDetails(mActivity, itemList, mCallback);
								}
							}
						});
					}
				}
			};

			initializeInappHelper();
		}
	}

	/**
	 * Same initialize-then-query flow as queryItems. It returns the itemList array directly with a
	 * fresh success result instead of calling queryItemDetails.
	 */
	@Override
	public final void queryTCConsoleItems(final Activity mActivity, final INECallback mCallback) {
		synchronized (LOCK) {
			this.activity = mActivity;
			this.purchaseInInitialize = false;
			this.payment = new Payment(InAppConfigurationManager.getInstance().getAppId());
			this.callback = mCallback;
			apiCallback = new INECallback() {
				@Override
				public void onCallback(INEResult aResult, Object obj) {
					if (!aResult.isSuccess()) {
						mCallback.onCallback(aResult, obj);
					} else {
						requester.queryTCConsoleItems(new InAppCallback<JsonElement>() {
							@Override
							public void onCallback(INEResult aResult, JsonElement callbackData) {
								IapServiceLogger.logInfo(payment, aResult,
										"queryTCConsoleItems finished");
								if (!aResult.isSuccess()) {
									mCallback.onCallback(aResult, callbackData);
								} else {
									// If parsing fails, targetArr stays null but the caller still
									// receives a success result.
									JSONArray targetArr = null;
									try {
										targetArr = new JSONObject(callbackData.toString())
												.getJSONArray("itemList");
									} catch (JSONException e) {
										DebugLog.e(e);
										IapServiceLogger.logError(payment, e);
									}
									InAppResult result = new InAppResult(true, SUCCESS_CODE, "success");
									mCallback.onCallback(result, targetArr);
								}
							}
						});
					}
				}
			};

			initializeInappHelper();
		}
	}

	/**
	 * Initializes the helper, then queries the server items only to record marketAppId on the
	 * payment. The raw server response is forwarded to the caller.
	 */
	public void initializeForApi(final Activity activity, final INECallback mCallback) {
		synchronized (LOCK) {
			this.activity = activity;
			this.purchaseInInitialize = false;
			this.payment = new Payment(InAppConfigurationManager.getInstance().getAppId());
			this.callback = mCallback;
			final AbstractInAppPurchase purchase = this;
			apiCallback = new INECallback() {
				@Override
				public void onCallback(INEResult aResult, Object obj) {
					requester.queryItems(new InAppCallback<JsonElement>() {
						@Override
						public void onCallback(INEResult aResult, JsonElement callbackData) {
							IapServiceLogger.logInfo(payment, aResult,
									"initializeForApi::queryItems finished");
							if (!aResult.isSuccess()) {
								// Reports through this.callback as read when the response arrives,
								// so a later entry point's callback would receive it.
								callback.onCallback(aResult, callbackData);
							} else {
								String marketAppId = null;
								try {
									// If marketAppId is missing or the data doesn't parse,
									// marketAppId stays null and the response is still forwarded
									// as a success.
									marketAppId = new JSONObject(callbackData.toString())
											.getString("marketAppId");
								} catch (JSONException e) {
									DebugLog.e(e);
								}
								purchase.payment.setMarketAppId(marketAppId);
								callback.onCallback(aResult, callbackData);
							}
						}
					});
				}
			};

			initializeInappHelper();
		}
	}

	/**
	 * A market calls this once its helper is ready. When initialization is part of a purchase, the
	 * purchase continues. Otherwise the caller of the API only gets a success result.
	 */
	protected void onInappHelperReady() {
		if (purchaseInInitialize) {
			statusCallback.onInitializeInappHelper();
		} else {
			// apiCallback is null until a query entry point or initializeForApi sets it. In that
			// case the readiness is only logged.
			if (apiCallback != null) {
				apiCallback.onCallback(new InAppResult(true, SUCCESS_CODE, "success"), null);
			} else {
				IapServiceLogger.logError(payment, "purchaseInInitialize is false, apiCallback is null");
			}
		}
	}

	/**
	 * Serializes the payload to JSON with Gson and Base64-encodes that text.
	 * getPayloadByEncodedValue reverses both steps.
	 */
	protected String getEncodedPayloadString(final Payload payload) {
		Gson gson = new GsonBuilder().create();
		return CodecUtils.encodeBase64(gson.toJson(payload));
	}

	protected Payload getPayloadByEncodedValue(String encodedPayloadValue) {
		String payloadValue;
		Payload payload = null;
		Gson gson;

		// Null or empty input returns null without any decoding.
		if (TextUtils.isEmpty(encodedPayloadValue)) {
			// do nothing.
		} else {
			payloadValue = CodecUtils.decodeBase64(encodedPayloadValue);
			gson = new GsonBuilder().create();
			payload = gson.fromJson(payloadValue, Payload.class);
		}
		return payload;
	}

	/**
	 * A linear scan returns the first element whose paymentSeq equals the target, or null if none
	 * does. optString yields "" for a missing key, so such entries never match a non-empty
	 * sequence. For example, [{paymentSeq:A},{paymentSeq:B}] with B returns the second element.
	 */
	protected JSONObject pickOutByPaymentSeq(JSONArray listForPick, String paymentSeqForPick)
			throws JSONException {
		for (int index = 0; index < listForPick.length(); index++) {
			JSONObject json = (JSONObject) listForPick.get(index);
			String paymentSeq = json.optString("paymentSeq");
			if (paymentSeq.equals(paymentSeqForPick)) {
				return json;
			}
		}
		return null;
	}

	/**
	 * JSONException is logged and rethrown as the unchecked InAppRuntimeException, so callers need
	 * not declare it.
	 */
	protected void setResultForProcessesIncompletePurchases(JSONObject returnValue,
			List<JSONObject> consumeList, List<JSONObject> consumeFailList) {
		try {
			returnValue.put("successList", JsonHelper.toJSONArray(consumeList));
			returnValue.put("failList", JsonHelper.toJSONArray(consumeFailList));
		} catch (JSONException e) {
			IapServiceLogger.logError(payment, e);
			throw new InAppRuntimeException(e.getMessage());
		}
	}

	/**
	 * Deletes one purchase log per entry, by paymentSeq. getString throws on a missing key, and
	 * the logs of earlier entries stay deleted.
	 */
	protected void deletePurchaseLog(List<JSONObject> completedList) throws JSONException {
		PurchaseLogDaoHelper daoHelper = PurchaseLogDaoHelperFactory.createInstance();
		for (JSONObject json : completedList) {
			daoHelper.delete(json.getString("paymentSeq"));
		}
	}

	AbstractInAppRequester getRequester() {
		return this.requester;
	}
}
