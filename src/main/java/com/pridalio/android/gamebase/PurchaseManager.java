/*
 * Routes in-app purchase requests to a store-specific Purchasable adapter. initialize loads
 * whichever of the "iap" and "redbeancc" adapters are present and, once at least one is loaded,
 * clears the initialized flag when the current store code has no IAP appId. Each request method
 * checks the adapter list, the initialized flag and login, then calls initPurchasable. That method
 * builds a PurchaseConfiguration from system info, launching info and the logged-in user, picks
 * the adapter whose provider name matches the store code, and initializes it on the UI thread
 * before the request runs. Launching info sets the debug flag, and successful purchases are
 * broadcast to registered PurchaseEventListener instances.
 */
package com.pridalio.android.gamebase;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pridalio.android.gamebase.base.AdapterNotFoundException;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.purchase.Purchasable;
import com.pridalio.android.gamebase.base.purchase.PurchasableItem;
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt;
import com.pridalio.android.gamebase.base.purchase.PurchasableRetryTransactionResult;
import com.pridalio.android.gamebase.base.purchase.PurchaseConfiguration;
import com.pridalio.android.gamebase.base.purchase.PurchaseProvider;
import com.pridalio.android.gamebase.event.listener.GamebaseEventListener;
import com.pridalio.android.gamebase.event.listener.PurchaseEventListener;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.logging.LogPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A single instance is created lazily through the nested holder class, whose static initializer
 * runs once, the first time getInstance reads INSTANCE.
 */
final class PurchaseManager extends LaunchingInfoObserver {

	private static class PurchaseManagerHolder {
		private static final PurchaseManager INSTANCE = new PurchaseManager();
	}

	static PurchaseManager getInstance() {
		return PurchaseManagerHolder.INSTANCE;
	}

    /**
     * Stays null until initialize runs. Every request method tests it before the initialized flag,
     * so a manager that was never initialized reports the adapter-missing error rather than error
     * 4001.
     */
    private List<Purchasable> purchasables = null;
    /**
     * The request methods and initPurchasable read this flag. initialize sets it, and clears it
     * only when adapters were loaded but no IAP appId was found.
     */
    private boolean initialized = false;
    /**
     * Maps a store code to the provider name of the adapter that serves it. It is filled once, by
     * the first initialize call, and findPurchasable reads it.
     */
    private Map<String, String> providerNames;
    /**
     * A copy-on-write set, so listeners can be added or removed while notifyPurchaseListeners
     * iterates, without a ConcurrentModificationException. Adding the same listener twice keeps
     * one entry.
     */
    private Set<GamebaseEventListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Set by applyLaunchingInfo and copied into every PurchaseConfiguration, so a change applies
     * from the next initPurchasable call onward.
     */
    private boolean debugMode = false;

	private PurchaseManager() {
        // For Singleton
	}

	/**
	 * Used by every request method when purchasables is still null, meaning initialize has not
	 * run.
	 */
	private GamebaseException createAdapterMissingError() {
		// 10 - Adapter not exists
        return GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebasePurchase", 10, "Purchase adapter is not exist");
	}

	/**
	 * This method initializes the purchase module.
	 * It loads the available purchase adapters and checks that an IAP appId is set for the current store.
     * @param activity The current {@link Activity}.
     */
    void initialize(@NonNull final Activity activity) {
	    Logger.d("GamebasePurchase", "init()");
	    // The flag is set before any adapter is looked up. If no adapter loads, the method returns
	    // early below and the flag stays true.
	    initialized = true;
	    // Each call builds a new list, so adapters loaded by an earlier call are dropped.
	    purchasables = new ArrayList<>();

	    // Several store codes share one adapter, e.g. "ONESTORE" and "TS" both resolve to the
	    // "iap" adapter, while "REDBEANCC" resolves to "redbeancc".
	    if (providerNames == null) {
            providerNames = new HashMap<>();
            providerNames.put("GG", "iap");
            providerNames.put("ONESTORE", "iap");
            providerNames.put("TS", "iap");
            providerNames.put("ONGATE", "iap");
            providerNames.put("REDBEANCC", "redbeancc");
        }

	    Purchasable iapPurchasable;
	    try {
            // A missing adapter raises AdapterNotFoundException, which is ignored, so each adapter
            // is optional. An adapter is added only after its init call returns without that
            // exception.
            iapPurchasable = PurchaseProvider.newPurchasable("iap");
            iapPurchasable.init(activity, "iap");
            purchasables.add(iapPurchasable);
        } catch (AdapterNotFoundException ignore) {
        }

        Purchasable redbeanccPurchasable;
        try {
            redbeanccPurchasable = PurchaseProvider.newPurchasable("redbeancc");
            redbeanccPurchasable.init(activity, "redbeancc");
            purchasables.add(redbeanccPurchasable);
        } catch (AdapterNotFoundException ignore) {
        }

	    // Reached when neither adapter loaded; the method returns with purchasables empty but not
	    // null.
	    if (purchasables.size() < 1) {
            Logger.d("GamebasePurchase", "There is not purchase module in this project");
            return;
        }

        // getAppId returns 0 when the launching info has no parsable id for this store code, and 0
        // is read here as "IAP not used".
        long iapStoreAppId = getAppId(GamebaseSystemInfo.getInstance().getStoreCode());
        if (iapStoreAppId == 0) {
            Logger.i("GamebasePurchase", "IAP store appId is empty. This application does not use the IAP.");
            initialized = false;
            return;
        }

        // Reached only when at least one adapter is loaded and the store has a nonzero appId.
        initialized = true;
    }

    /**
     * This method executes the purchase process.
     * @param activity The current {@link Activity}.
     * @param purchaseId ID of purchasable product.
     * @param callback Returns the result of method call.
     */
    void requestPurchase(@NonNull final Activity activity,
                         final long purchaseId,
                         @NonNull final GamebaseDataCallback<PurchasableReceipt> callback) {
        Logger.d("GamebasePurchase", "requestPurchase(" + purchaseId + ")");

        // The guards run in a fixed order: adapter list missing, then not initialized (4001), then
        // not logged in (2). Each reports through the callback with null data and returns, without
        // throwing.
        if (null == purchasables) {
            callback.onCallback(null, createAdapterMissingError());
            return;
        }

        if (!initialized) {
            callback.onCallback(null, GamebaseError.newError("com.pridalio.android.gamebase.GamebasePurchase", 4001));
            return;
        }

        if (!AuthManager.getInstance().isLoggedIn()) {
            callback.onCallback(null, GamebaseError.newError("com.pridalio.android.gamebase.GamebasePurchase", 2));
            return;
        }

        // On success, purchase listeners are notified before the caller's callback runs, so
        // listeners see the receipt first.
        final Purchasable.ResultCallback<PurchasableReceipt> purchaseCallback = new Purchasable.ResultCallback<PurchasableReceipt>() {
            @Override
            public void onSuccess(PurchasableReceipt result) {
                Logger.d("GamebasePurchase", "requestPurchase.onSuccess()");
                Logger.i("GamebasePurchase", "result : " + result.toString());
                notifyPurchaseListeners(result);
                callback.onCallback(result, null);
            }

            @Override
            public void onError(GamebaseException error) {
                Logger.d("GamebasePurchase", "requestPurchase.onError()");
                Logger.w("GamebasePurchase", error.toString());
                callback.onCallback(null, error);
            }
        };

        // The adapter's purchase runs only after initPurchasable reports the adapter ready. A
        // lookup or initialization failure goes straight to the caller's callback.
        initPurchasable(activity, new PurchasableCallback() {
            @Override
            public void onReady(Purchasable purchasable) {
                purchasable.requestPurchase(activity, purchaseId, purchaseCallback);
            }

            @Override
            public void onError(GamebaseException error) {
                Logger.w("GamebasePurchase", error.toString());
                callback.onCallback(null, error);
            }
        });
    }

    /**
     * Only listeners that are PurchaseEventListener instances are told; other
     * GamebaseEventListener types in the set are skipped.
     */
    private void notifyPurchaseListeners(@NonNull PurchasableReceipt receipt) {
        for (GamebaseEventListener listener : listeners) {
            if (listener instanceof PurchaseEventListener) {
                // The name passed to listeners is the current store code, e.g. "ONESTORE", not the
                // adapter provider name "iap" it maps to.
                String providerName = GamebaseSystemInfo.getInstance().getStoreCode();
                ((PurchaseEventListener) listener).onPurchased(providerName, receipt);
            }
        }
    }

    /**
     * This method requests the list of purchased items that have not been consumed yet.
     * @param activity The current {@link Activity}.
     * @param callback Returns the result of method call.
     */
    void requestItemListOfNotConsumed(@NonNull final Activity activity,
                                      @NonNull final GamebaseDataCallback<List<PurchasableReceipt>> callback) {
        Logger.d("GamebasePurchase", "requestItemListOfNotConsumed()");

        if (purchasables == null) {
            callback.onCallback(null, createAdapterMissingError());
            return;
        }

        if (!initialized) {
            callback.onCallback(null, GamebaseError.newError("com.pridalio.android.gamebase.GamebasePurchase", 4001));
            return;
        }

        if (!AuthManager.getInstance().isLoggedIn()) {
            callback.onCallback(null, GamebaseError.newError("com.pridalio.android.gamebase.GamebasePurchase", 2));
            return;
        }

        // Unlike the other wrappers, the error log here is built from the domain, code and message
        // fields instead of error.toString().
        final Purchasable.ResultCallback<List<PurchasableReceipt>> getItemListCallback = new Purchasable.ResultCallback<List<PurchasableReceipt>>() {
            @Override
            public void onSuccess(List<PurchasableReceipt> result) {
                Logger.d("GamebasePurchase", "requestItemListOfNotConsumed.onSuccess()");
                Logger.i("GamebasePurchase", "result : " + result.toString());
                callback.onCallback(result, null);
            }

            @Override
            public void onError(GamebaseException error) {
                Logger.d("GamebasePurchase", "requestItemListOfNotConsumed.onError()");
                String message = "Exception : [" + error.getDomain() + ", " + error.getCode() + ", " + error.getMessage() + "]";
                Logger.w("GamebasePurchase", message);
                callback.onCallback(null, error);
            }
        };

        // The same two-step flow as requestPurchase: initialize the matching adapter, then query
        // it. No listener is notified for this call.
        initPurchasable(activity, new PurchasableCallback() {
            @Override
            public void onReady(Purchasable purchasable) {
                purchasable.requestItemListOfNotConsumed(activity, getItemListCallback);
            }

            @Override
            public void onError(GamebaseException error) {
                Logger.w("GamebasePurchase", error.toString());
                callback.onCallback(null, error);
            }
        });
    }

    /**
     * This method obtains a list of purchasable products.
     * @param activity The current {@link Activity}.
     * @param callback Returns the list of {@link PurchasableItem}.
     */
    void requestItemListPurchasable(@NonNull final Activity activity,
                                    @NonNull final GamebaseDataCallback<List<PurchasableItem>> callback) {
        Logger.d("GamebasePurchase", "requestItemListPurchasable()");

        if (purchasables == null) {
            callback.onCallback(null, createAdapterMissingError());
            return;
        }

        if (!initialized) {
            callback.onCallback(null, GamebaseError.newError("com.pridalio.android.gamebase.GamebasePurchase", 4001));
            return;
        }

        if (!AuthManager.getInstance().isLoggedIn()) {
            callback.onCallback(null, GamebaseError.newError("com.pridalio.android.gamebase.GamebasePurchase", 2));
            return;
        }

        // Shares the guard order and callback shape of the other requests. The adapter's item list
        // is passed to the caller unchanged.
        final Purchasable.ResultCallback<List<PurchasableItem>> getItemListCallback = new Purchasable.ResultCallback<List<PurchasableItem>>() {
            @Override
            public void onSuccess(List<PurchasableItem> result) {
                Logger.d("GamebasePurchase", "requestItemListPurchasable.onSuccess()");
                Logger.i("GamebasePurchase", "result : " + result.toString());
                callback.onCallback(result, null);
            }

            @Override
            public void onError(GamebaseException error) {
                Logger.d("GamebasePurchase", "requestItemListPurchasable.onError()");
                Logger.w("GamebasePurchase", error.toString());
                callback.onCallback(null, error);
            }
        };

        initPurchasable(activity, new PurchasableCallback() {
            @Override
            public void onReady(Purchasable purchasable) {
                // Runs only after the adapter's initializePurchase has succeeded with the current
                // configuration.
                purchasable.requestItemListPurchasable(activity, getItemListCallback);
            }

            @Override
            public void onError(GamebaseException error) {
                Logger.w("GamebasePurchase", error.toString());
                callback.onCallback(null, error);
            }
        });
    }

    /**
     * This method retries the transactions that failed at the time of purchasing.
     * @param activity The current {@link Activity}.
     * @param callback Returns the result of method call.
     */
    void requestRetryTransaction(@NonNull final Activity activity,
                                 @NonNull final GamebaseDataCallback<PurchasableRetryTransactionResult> callback) {
        Logger.d("GamebasePurchase", "requestRetryTransaction()");

        if (purchasables == null) {
            callback.onCallback(null, createAdapterMissingError());
            return;
        }

        if (!initialized) {
            callback.onCallback(null, GamebaseError.newError("com.pridalio.android.gamebase.GamebasePurchase", 4001));
            return;
        }

        if (!AuthManager.getInstance().isLoggedIn()) {
            callback.onCallback(null, GamebaseError.newError("com.pridalio.android.gamebase.GamebasePurchase", 2));
            return;
        }

        // Passes the adapter's retry result through unchanged, and success does not notify
        // purchase listeners.
        final Purchasable.ResultCallback<PurchasableRetryTransactionResult> retryTransactionCallback =
            new Purchasable.ResultCallback<PurchasableRetryTransactionResult>() {
                @Override
                public void onSuccess(PurchasableRetryTransactionResult result) {
                    Logger.d("GamebasePurchase", "requestRetryTransaction.onSuccess()");
                    Logger.i("GamebasePurchase", "result : " + result.toString());
                    callback.onCallback(result, null);
                }

                @Override
                public void onError(GamebaseException error) {
                    Logger.d("GamebasePurchase", "requestRetryTransaction.onError()");
                    Logger.w("GamebasePurchase", error.toString());
                    callback.onCallback(null, error);
                }
            };

        initPurchasable(activity, new PurchasableCallback() {
            @Override
            public void onReady(Purchasable purchasable) {
                // The retry is sent to the adapter chosen by the current store code, so a store
                // code change between calls targets a different adapter.
                purchasable.requestRetryTransaction(activity, retryTransactionCallback);
            }

            @Override
            public void onError(GamebaseException error) {
                Logger.w("GamebasePurchase", error.toString());
                callback.onCallback(null, error);
            }
        });
    }

    /**
     * This method requests the list of items registered in the IAP console.
     * @param activity The current {@link Activity}.
     * @param callback Returns the list of {@link PurchasableItem}.
     */
    void requestItemListAtIAPConsole(@NonNull final Activity activity,
                                     @NonNull final GamebaseDataCallback<List<PurchasableItem>> callback) {
        Logger.d("GamebasePurchase", "requestItemListAtIAPConsole()");

        if (purchasables == null) {
            callback.onCallback(null, createAdapterMissingError());
            return;
        }

        if (!initialized) {
            callback.onCallback(null, GamebaseError.newError("com.pridalio.android.gamebase.GamebasePurchase", 4001));
            return;
        }

        if (!AuthManager.getInstance().isLoggedIn()) {
            callback.onCallback(null, GamebaseError.newError("com.pridalio.android.gamebase.GamebasePurchase", 2));
            return;
        }

        // The same wrapping as requestItemListPurchasable, but the adapter is asked for the
        // console item list instead.
        final Purchasable.ResultCallback<List<PurchasableItem>> getItemListCallback = new Purchasable.ResultCallback<List<PurchasableItem>>() {
            @Override
            public void onSuccess(List<PurchasableItem> result) {
                Logger.d("GamebasePurchase", "requestItemListAtIAPConsole.onSuccess()");
                Logger.i("GamebasePurchase", "result : " + result.toString());
                callback.onCallback(result, null);
            }

            @Override
            public void onError(GamebaseException error) {
                Logger.d("GamebasePurchase", "requestItemListAtIAPConsole.onError()");
                Logger.w("GamebasePurchase", error.toString());
                callback.onCallback(null, error);
            }
        };

        initPurchasable(activity, new PurchasableCallback() {
            @Override
            public void onReady(Purchasable purchasable) {
                // Reached only after adapter initialization succeeds; initialization errors arrive
                // wrapped as code 4201 through onError.
                purchasable.requestItemListAtIAPConsole(activity, getItemListCallback);
            }

            @Override
            public void onError(GamebaseException error) {
                Logger.w("GamebasePurchase", error.toString());
                callback.onCallback(null, error);
            }
        });
    }

    /**
     * Resolves and initializes the adapter for the current store code, then reports through
     * onReady or onError. When the manager is not initialized, it returns without calling either
     * method.
     */
    private void initPurchasable(@NonNull final Activity activity,
                                 @Nullable final PurchasableCallback callback) {
        Logger.v("GamebasePurchase", "initializePurchase()");

        if (!initialized) {
            return;
        }

        // The store code is read once, so the configuration and the adapter lookup use the same
        // value.
        final String storeCode = GamebaseSystemInfo.getInstance().getStoreCode();
        final PurchaseConfiguration configuration = new PurchaseConfiguration();
        configuration.zoneType = GamebaseSystemInfo.getInstance().getZoneType();
        configuration.debugMode = debugMode;
        // appId may be 0 and appKey may be null, because both helpers swallow lookup exceptions;
        // the adapter receives them as they are.
        configuration.appId = getAppId(storeCode);
        configuration.appKey = getAppKey();
        configuration.storeCode = storeCode;
        configuration.userId = getUserId();

        // A null result covers both a store code with no provider mapping and a mapping whose
        // adapter was not loaded.
        final Purchasable purchasable = findPurchasable(purchasables, storeCode);
        if (purchasable == null) {
            Logger.e("GamebasePurchase", "Can't find purchasable with the store code! : " + storeCode);
            if (callback != null) {
                // Reported as code 4999 with the store code appended, e.g. "... store code : GG".
                callback.onError(GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebasePurchase",
                    4999, "Can't find purchasable with store code : " + storeCode));
            }
            return;
        }

        // runOnUiThread runs the block at once when called on the UI thread and otherwise queues
        // it, so the adapter is always initialized on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                purchasable.initializePurchase(activity, configuration, new Purchasable.InitializeCallback() {
                    @Override
                    public void onError(GamebaseException error) {
                        if (callback != null) {
                            // The adapter's own error is attached as the cause of a 4201 error.
                            callback.onError(GamebaseError.newError("com.pridalio.android.gamebase.GamebasePurchase", 4201, error));
                        }
                    }

                    @Override
                    public void onSuccess() {
                        // The requested operation then starts from inside this callback, on
                        // whatever thread the adapter uses to signal success.
                        callback.onReady(purchasable);
                    }
                });
            }
        });
    }

    /**
     * Reads the "iap" app key from the current launching info. Any exception from the lookup is
     * logged and yields null.
     */
    String getAppKey() {
        String appKey = null;
        try {
            appKey = LaunchingManager.getInstance().getLaunchingInfo().getAppKey("iap");
        } catch (Exception ex) {
            Logger.i("GamebasePurchase", "[Exception] AppKey is not valid : " + ex.getMessage());
        }

        return appKey;
    }

    /**
     * Parses the store's IAP id as a decimal long, e.g. "12345" gives 12345. A null or non-numeric
     * id such as "12a" throws NumberFormatException, which is logged, and 0 is returned.
     */
    long getAppId(String storeCode) {
        long appId = 0;
        try {
            appId = Long.valueOf(Long.parseLong(LaunchingManager.getInstance().getLaunchingInfo().getIapId(storeCode)));
        } catch (Exception ex) {
            Logger.i("GamebasePurchase", "[Exception] AppID is not valid : "
                    + ex.getMessage() + "(storeCode: " + storeCode + ")");
        }
        return appId;
    }

    /**
     * When the last login provider is "ongame" (any case), the user id comes from that provider;
     * otherwise the SDK user id is used.
     */
    String getUserId() {
        String userId = null;
        if ("ongame".equalsIgnoreCase(AuthManager.getInstance().getLastLoggedInProvider())) {
            userId = AuthManager.getInstance().getAuthProviderUserId("ongame");
        } else {
            userId = AuthManager.getInstance().getUserId();
        }

        return userId;
    }

    /**
     * Resolves the store code through providerNames with a case-sensitive key, then matches the
     * adapter's provider name ignoring case. E.g. "TS" maps to "iap", which matches an adapter
     * reporting "IAP"; "ts" finds no mapping and returns null.
     */
    private Purchasable findPurchasable(List<Purchasable> purchasables, String storeCode) {
        String provider = providerNames.get(storeCode);
        // A store code without a mapped provider has no matching purchasable.
        if (provider == null) {
            return null;
        }
        // The first matching adapter in load order wins.
        for (Purchasable purchasable : purchasables) {
            if (provider.equalsIgnoreCase(purchasable.getProviderName())) {
                return purchasable;
            }
        }

        return null;
    }

    /**
     * initPurchasable reports its outcome through this interface: onReady carries the initialized
     * adapter, onError the lookup or initialization failure.
     */
    interface PurchasableCallback {

        void onReady(Purchasable purchasable);

        void onError(GamebaseException error);
    }

    @Override
    public void applyLaunchingInfo(@NonNull LaunchingInfo launchingInfo) {
        // LogPolicy.valueOf throws IllegalArgumentException when the policy string names no
        // constant. SDK follows the SDK-wide debug setting, while OFF and ON force the flag to
        // false or true.
        LogPolicy launchingLogPolicy = LogPolicy.valueOf(launchingInfo.getTcgbClient().getForceRemoteSettings().getLog().getPolicy());
        if (launchingLogPolicy == LogPolicy.SDK) {
            debugMode = Gamebase.isDebugMode();
        } else if (launchingLogPolicy == LogPolicy.OFF) {
            debugMode = false;
        } else if (launchingLogPolicy == LogPolicy.ON) {
            debugMode = true;
        }
    }

    /**
     * This method adds a handler to receive the result of GamebasePurchase.
     * @param listener {@link GamebaseEventListener} object
     */
    public void addListener(GamebaseEventListener listener) {
        // Duplicates are ignored by the set.
        listeners.add(listener);
    }

    /**
     * This method removes a handler to receive the result of GamebasePurchase.
     * @param listener {@link GamebaseEventListener} object
     */
    public void removeListener(GamebaseEventListener listener) {
        // Safe to call during notification thanks to the copy-on-write set; removing an absent
        // listener has no effect.
        listeners.remove(listener);
    }

    /**
     * This method removes all handlers to receive the result of GamebasePurchase.
     */
    public void clearListeners() {
        // After clearing, successful purchases still reach the caller's callback but no listener.
        listeners.clear();
    }
}
