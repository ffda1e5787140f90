/*
 * Holds the single push adapter and a shared settings map sent to it. initialize looks up the
 * "FCM" adapter and then the "TENCENT" adapter, keeps the first one found, fills the shared
 * settings with server addresses, the app key, the country and type-specific keys, and calls the
 * adapter's init. queryPush and registerPush check SDK initialization, the adapter and login, then
 * write activity, user, agreement and language values into the same map and pass a read-only view
 * to the adapter. applyLaunchingInfo supplies the app key, which initialize copies into the
 * settings, so it must run first for the key to be included.
 */
package com.pridalio.android.gamebase;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.pridalio.android.gamebase.base.AdapterNotFoundException;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.push.PushConfiguration;
import com.pridalio.android.gamebase.base.push.PushLanguageUtil;
import com.pridalio.android.gamebase.base.push.PushProvider;
import com.pridalio.android.gamebase.base.push.Pushable;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class PushManager extends LaunchingInfoObserver {

	private static class PushManagerHolder {
		private static final PushManager INSTANCE = new PushManager();
	}

	public static PushManager getInstance() {
		return PushManagerHolder.INSTANCE;
	}

	/**
	 * Non-null only after initialize found an adapter; validatePushState rejects every request
	 * while it is null.
	 */
	private Pushable pushAdapter = null;
	/**
	 * Created once and reused. initialize and every buildPushSettings call write into this same
	 * map, so values from one call remain visible to the next.
	 */
	private Map<String, Object> pushSettings = null;
	/**
	 * Set by applyLaunchingInfo and read only when initPushSettings runs.
	 */
	private String appKey;

	private PushManager() {
		super();
	}

	/**
	 * Checks run in order (SDK initialized, adapter present, logged in) and the first failure is
	 * returned; null means the manager is ready.
	 */
	private GamebaseException validatePushState() {
		GamebaseException ret = null;

		if (!Gamebase.isInitialized()) {
			ret = GamebaseError.newError("com.pridalio.android.gamebase.GamebasePush", GamebaseError.NOT_INITIALIZED);
		} else if (pushAdapter == null) {
			ret = GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebasePush", 10, "Push adapter is not exist");
		} else if (!AuthManager.getInstance().isLoggedIn()) {
			ret = GamebaseError.newError("com.pridalio.android.gamebase.GamebasePush", GamebaseError.NOT_LOGGED_IN);
		}

		return ret;
	}

	/**
	 * This method initializes the push module.
	 * It looks up the FCM and TENCENT push adapters and initializes the one that is present.
	 * @param configuration Object containing the configurations to receive the push.
	 */
	void initialize(@NonNull GamebaseConfiguration configuration) {
		Logger.v("GamebasePush", "initialize()");

		// Cleared first, so a repeat call that finds no adapter leaves none selected.
		pushAdapter = null;
		// Records whether an adapter has been accepted; it decides whether TENCENT is taken and
		// whether init is called.
		boolean pushProviderCalled = false;
		try {
			Pushable found = PushProvider.newPushable("FCM");
			// Set only after newPushable returns, so an AdapterNotFoundException leaves it false
			// and lets the TENCENT lookup proceed.
			pushProviderCalled = true;
			pushAdapter = found;

			Map<String, Object> settings = initPushSettings();
			settings.put("pushType", "GCM");
			settings.put("senderId", configuration.getFCMSenderId());
		} catch (RuntimeException ex) {
			Logger.v("GamebasePush", "This is not error : " + ex.getMessage());
		} catch (AdapterNotFoundException ex) {
			Logger.v("GamebasePush", "This is not error : " + ex.getMessage());
		}

		try {
			Pushable found = PushProvider.newPushable("TENCENT");
			// With both adapters present, FCM stays selected and TENCENT is only logged; none of
			// its settings are written.
			if (pushProviderCalled) {
				Logger.e("GamebasePush", "Duplicated push adapter. Use only one push adapter!");
			} else {
				pushAdapter = found;
				pushProviderCalled = true;
				Map<String, Object> settings = initPushSettings();
				settings.put("pushType", "TENCENT");
				settings.put("accessId", configuration.getTencentAccessId());
				settings.put("accessKey", configuration.getTencentAccessKey());
			}
		} catch (RuntimeException ex) {
			Logger.v("GamebasePush", "This is not error : " + ex.getMessage());
		} catch (AdapterNotFoundException ex) {
			Logger.v("GamebasePush", "This is not error : " + ex.getMessage());
		}

		// init is called on whichever single adapter was accepted, after its settings were
		// written.
		if (pushProviderCalled) {
			pushAdapter.init();
		} else {
			Logger.v("GamebasePush", "There is not push module in this project");
		}
	}

	/**
	 * Creates the map on first use, then overwrites the server, app key, country and channel
	 * entries on every call while keeping any other keys.
	 */
	private Map<String, Object> initPushSettings() {
		Logger.v("GamebasePush", "initializePushSettings()");

		if (pushSettings == null) {
			pushSettings = new HashMap<>();
		}

		String url;
		String collectorUrl;

		String zoneType = GamebaseSystemInfo.getInstance().getZoneType();
		// The zone type "real" (any case) uses the base host names. Any other zone type is
		// lowercased and prefixed to the host, e.g. "Beta" gives "beta-" before the host name.
		if (zoneType.equalsIgnoreCase("real")) {
			url = "https://api-push.cloud.pridalio.com";
			collectorUrl = "https://collector-push.cloud.pridalio.com";
		} else {
			url = "https://" + zoneType.toLowerCase() + "-api-push.cloud.pridalio.com";
			collectorUrl = "https://" + zoneType.toLowerCase() + "-collector-push.cloud.pridalio.com";
		}

		pushSettings.put("serverUrl", url);
		pushSettings.put("analytics_url", collectorUrl);
		// Null when launching info has not been applied yet.
		pushSettings.put("appKey", appKey);

		String countryCode = GamebaseSystemInfo.getInstance().getCountryCode();
		pushSettings.put("country", countryCode);
		pushSettings.put("channel", "default");

		return pushSettings;
	}

	/**
	 * Writes the per-request values into the shared map itself, not into a copy, then returns an
	 * unmodifiable view of that map. Later writes therefore show through any view already handed
	 * out.
	 */
	private Map<String, Object> buildPushSettings(
		@NonNull Activity activity,
		@NonNull final PushConfiguration pushConfiguration
	) {
		Logger.d("GamebasePush", "getPushSettings(" + pushConfiguration.toString() + ")");

		Map<String, Object> pushSettings = this.pushSettings;

		pushSettings.put("activity", activity);
		pushSettings.put("uid", Gamebase.getUserID());
		pushSettings.put("isNotificationAgreement", pushConfiguration.pushEnabled);
		pushSettings.put("isAdAgreement", pushConfiguration.adAgreement);
		pushSettings.put("isNightAdAgreement", pushConfiguration.adAgreementNight);
		// An empty or null language code is replaced with the default, and the change is written
		// back into the caller's PushConfiguration.
		if (TextUtils.isEmpty(pushConfiguration.displayLanguageCode)) {
			pushConfiguration.displayLanguageCode = PushLanguageUtil.getDefaultLanguageCode();
		}
		pushSettings.put("language", pushConfiguration.displayLanguageCode);

		return Collections.unmodifiableMap(pushSettings);
	}

	/**
	 * This method queries the user's push settings from the push adapter.
	 * @param activity The current {@link Activity}.
	 * @param callback Returns the result of method call.
	 */
	public void queryPush(@NonNull final Activity activity, @NonNull final GamebaseDataCallback<PushConfiguration> callback) {
		Logger.d("GamebasePush", "queryPush()");

		final GamebaseException validateError = validatePushState();
		if (validateError != null) {
			callback.onCallback(null, validateError);
			return;
		}

		final Pushable.QueryCallback pushCallback = new Pushable.QueryCallback() {
			@Override
			public void onSuccess(PushConfiguration result) {
				Logger.d("GamebasePush", "queryPush().onSuccess()");
				// The language code is cleared before the result reaches the caller, so only the
				// agreement values come back.
				result.displayLanguageCode = null;
				callback.onCallback(result, null);
			}

			@Override
			public void onError(GamebaseException error) {
				Logger.w("GamebasePush", "queryPush().onError()");
				Logger.w("GamebasePush", error.toString());
				callback.onCallback(null, error);
			}
		};

		// Built from an all-false configuration, so the query carries false agreement flags, and
		// those values remain in the shared map afterwards.
		Map<String, Object> pushSettings = buildPushSettings(activity, new PushConfiguration(false, false, false));
		pushAdapter.queryPush(pushSettings, pushCallback);
	}

	/**
	 * This method registers the user's push settings on the push server.
	 * @param activity The current {@link Activity}.
	 * @param pushConfiguration {@link PushConfiguration} object
	 * @param callback Returns the result of method call.
	 */
	public void registerPush(
		@NonNull Activity activity,
		@NonNull final PushConfiguration pushConfiguration,
		@NonNull final GamebaseCallback callback
	) {
		Logger.d("GamebasePush", "registerPush(" + pushConfiguration + ")");

		GamebaseException validateError = validatePushState();
		if (validateError != null) {
			callback.onCallback(validateError);
			return;
		}

		// This check runs after state validation, so a state error is reported before a null
		// configuration.
		if (pushConfiguration == null) {
			callback.onCallback(GamebaseError.newErrorWithAppendMessage("com.pridalio.android.gamebase.GamebasePush", GamebaseError.INVALID_PARAMETER, "PushConfiguration is null"));
			return;
		}

		final Pushable.RegisterCallback pushCallback = new Pushable.RegisterCallback() {
			@Override
			public void onSuccess() {
				Logger.d("GamebasePush", "registerPush().onSuccess()");
				callback.onCallback(null);
			}

			@Override
			public void onError(GamebaseException error) {
				Logger.w("GamebasePush", "registerPush().onError()");
				Logger.w("GamebasePush", error.toString());
				callback.onCallback(error);
			}
		};

		// The adapter receives the read-only view of the shared map filled for this configuration.
		Map<String, Object> pushSettings = buildPushSettings(activity, pushConfiguration);
		pushAdapter.registerPush(pushSettings, pushCallback);
	}

	@Override
	public void applyLaunchingInfo(@NonNull LaunchingInfo launchingInfo) {
		// Only stores the key. The settings map picks it up the next time initialize runs
		// initPushSettings.
		appKey = launchingInfo.getAppKey("push");
	}
}
