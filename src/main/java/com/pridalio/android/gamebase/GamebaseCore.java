/*
 * Acts as the single hub of the SDK: one lazily built instance owns the managers and routes public
 * calls to them. Setup has two phases: activateApp stores the Application context and prepares
 * system info, preferences and lifecycle tracking. initialize then applies the configuration,
 * connects the network and fetches launching info, and only on success initializes the modules and
 * sets the initialized flag. The nested PushApi, AuthApi, ContactApi and AnalyticsApi classes are
 * static facades; except for PushApi, their methods check that flag first and either return null,
 * return quietly or report NOT_INITIALIZED through the callback. Every login and mapping call
 * except transferAccountWithIdPLogin checks launching status before reaching the auth manager.
 */
package com.pridalio.android.gamebase;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pridalio.android.gamebase.analytics.data.GameUserData;
import com.pridalio.android.gamebase.analytics.data.LevelUpData;
import com.pridalio.android.gamebase.auth.data.AuthBanInfo;
import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.data.BanInfo;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountInfo;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountRenewConfiguration;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.Preconditions;
import com.pridalio.android.gamebase.base.PreferencesUtil;
import com.pridalio.android.gamebase.base.ValueObject;
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;
import com.pridalio.android.gamebase.base.auth.ProviderCredentials;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.base.network.ConnectionCallback;
import com.pridalio.android.gamebase.base.network.ConnectionResult;
import com.pridalio.android.gamebase.base.ui.DisplayLanguage;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.launching.data.LaunchingStatus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

final class GamebaseCore {
	/**
	 * Read once when the class loads; it sizes the executor pool.
	 */
	private static final int processorCount = Runtime.getRuntime().availableProcessors();
	/**
	 * One more than the core count, so a device reporting 8 processors gets a pool of 9 core
	 * threads.
	 */
	private static final int threadPoolSize = processorCount + 1;


	/**
	 * The first call loads InstanceHolder, which builds the instance. JVM class initialization
	 * runs that exactly once, even when threads race on the first call, so no locking is needed
	 * here.
	 */
	public static GamebaseCore getInstance() {
		return InstanceHolder.instance;
	}

	private static class InstanceHolder {
		private static final GamebaseCore instance = new GamebaseCore();
	}


	/**
	 * Built in the constructor, so PushApi reads and writes it even before activateApp or
	 * initialize.
	 */
	@NonNull
	private final PushSettings pushSettings;

	/**
	 * Listens to pushSettings from construction and is also added to the launching manager on each
	 * initialize.
	 */
	@NonNull
	private final ActivityCallbacks activityCallbacks;

	@NonNull
	private final ConfigManager configManager;

	/**
	 * Only push settings, activity callbacks and the config manager exist after construction.
	 * Every other manager stays null until initialize.
	 */
	private GamebaseCore() {
		pushSettings = new PushSettings();

		activityCallbacks = new ActivityCallbacks();
		configManager = ConfigManager.getInstance();
		// This registration happens once per process, unlike the launching-manager registrations
		// in initialize.
		pushSettings.addListener(activityCallbacks);
	}

	/**
	 * Null until activateApp finishes; initialize treats null as not activated.
	 */
	private Context context;
	/**
	 * Created on demand by getExecutor and then shared with NetworkManager and CacheManager.
	 */
	private ScheduledExecutorService executor;
	/**
	 * True only after launching info arrives without error and initializeModules has run. A
	 * repeated initialize sets it back to false at its start.
	 */
	private boolean initialized = false;

	/**
	 * This field and the manager fields below stay null until createModules runs inside
	 * initialize. onActivityResult checks them for null. The facades rely on the initialized flag
	 * instead, which is set only after createModules.
	 */
	@Nullable
	private LaunchingManager launchingManager = null;

	@Nullable
	private NetworkManager networkManager = null;

	@Nullable
	private AuthManager authManager = null;

	@Nullable
	private GamebaseContactImpl contactManager = null;

	@Nullable
	private EventManager eventManager = null;

	@Nullable
	private SessionManager sessionManager = null;

	/**
	 * Holds the GamebaseAnalyticsImpl that receives user data, level-up reports and auth and session
	 * events.
	 */
	@Nullable
	private GamebaseAnalyticsImpl analyticsManager = null;

	@Nullable
	private CacheManager cacheManager = null;


	/**
	 * Results are forwarded to auth first, then launching, and always to ActivityResultHandler,
	 * even before initialize has built the managers.
	 */
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (authManager != null) {
			authManager.onActivityResult(requestCode, resultCode, data);
		}

		if (launchingManager != null) {
			launchingManager.onActivityResult(requestCode, resultCode, data);
		}

		ActivityResultHandler.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Requires activateApp to have run first. Without it the callback gets error 32 with null data
	 * and nothing else happens. Each call registers the launching listeners again and builds new
	 * analytics and contact managers.
	 */
	public void initialize(final Activity activity, final GamebaseConfiguration configuration, @Nullable final GamebaseDataCallback<LaunchingInfo> callback) {
		// A null activity throws here, before any state changes.
		Preconditions.checkNotNull(activity, "activity");

		// If Gamebase SDK Module not actived, initialize() will be aborted.
		if (this.context == null) {
			Logger.e("GamebaseCore", "You must call 'activeApp()' before calling initialize().");

			GamebaseException error = GamebaseError.newErrorWithAppendMessage("GamebaseCore",
					GamebaseError.NOT_ACTIVATED,
					"You must be called 'activeApp()' before initialization.",
					new IllegalStateException("You must call 'activeApp()' before calling initialize().")
			);

			if (callback != null) {
				callback.onCallback(null, error);
			}

			return;
		}

		// Clearing the flag makes the facades reject calls until this run's launching request
		// succeeds. If it fails, the flag stays false.
		if (isInitialized()) {
			Logger.w("GamebaseCore", "It has already been initialized.");

			initialized = false;
		}

		Logger.d("GamebaseCore", "Gamebase SDK Version: " + Gamebase.getSDKVersion());

		// configuration is used here without a null check, so it must be non-null.
		DisplayLanguage.initialize(activity, configuration.getDisplayLanguageCode());

		GamebaseSystemInfo.getInstance().setAppId(configuration.getAppId());
		GamebaseSystemInfo.getInstance().setAppVersion(configuration.getAppVersion());
		GamebaseSystemInfo.getInstance().setZoneType(configuration.getZoneType());
		GamebaseSystemInfo.getInstance().setServerApiVersion(configuration.getServerApiVersion());
		GamebaseSystemInfo.getInstance().setStoreCode(configuration.getStoreCode());
		GamebaseSystemInfo.getInstance().setConfiguration(configuration);

		// The ServerPushEventManager listener is added on every call of initialize.
		LifecycleTracker.getInstance().addListener(ServerPushEventManager.getInstance().getLifecycleListener());

		// createModules later stores this same NetworkManager singleton and hands it to
		// GamebaseAnalyticsImpl and CacheManager, so it gets the server URL and executor first.
		NetworkManager.getInstance().initialize(GamebaseSystemInfo.getInstance().getServerUrl(), getExecutor());

		// Must precede the launching calls below, since launchingManager and the other manager
		// fields are still null until this runs.
		createModules();

		// Launching Setting
		launchingManager.setLaunchingStatusPopupEnabled(configuration.getUIPopupConfiguration().enablePopup && configuration.getUIPopupConfiguration().enableLaunchingStatusPopup);
		// The status popup above is on only when both enablePopup and enableLaunchingStatusPopup
		// are true. For example, enablePopup false turns it off whatever the other flag says.
		launchingManager.initialize();

		// These six listeners are added on each initialize call, before the connection starts.
		launchingManager.addListener(pushSettings);
		launchingManager.addListener(activityCallbacks);
		launchingManager.addListener(authManager);
		launchingManager.addListener(sessionManager);
		launchingManager.addListener(eventManager);
		launchingManager.addListener(contactManager);

		// On connection failure the callback gets null data and the exception, initializeModules
		// is skipped and the flag stays false.
		networkManager.connect(new ConnectionCallback() {
			@Override
			public void onResult(ConnectionResult result, GamebaseException exception) {
				if (exception != null) {
					if (callback != null) {
						callback.onCallback(null, exception);
					}
				} else {
					launchingManager.requestLaunchingInfo(activity, new GamebaseDataCallback<LaunchingInfo>() {
						@Override
						public void onCallback(final LaunchingInfo launchingInfo, final GamebaseException error) {
							// The launching info is forwarded together with the error, so a caller
							// may receive non-null data alongside an error.
							if (error != null) {
								if (callback != null) {
									callback.onCallback(launchingInfo, error);
								}
							} else {
								// Modules are initialized before the flag is set, so no facade
								// call passes the guard while auth, session or analytics are still
								// unprepared.
								initializeModules(activity, configuration);

								// Set before the user callback runs, so code inside that callback
								// can already use the facades.
								initialized = true;

								if (callback != null) {
									callback.onCallback(launchingInfo, null);
								}
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Must run before initialize. It throws on a null or non-Application context instead of
	 * reporting through a callback.
	 */
	public void activateApp(final Context applicationContext) {
		Preconditions.checkNotNull(applicationContext, "applicationContext");
		Preconditions.checkContext(applicationContext, false);

		// A context that is not an Application object, such as an Activity, is rejected with
		// IllegalStateException.
		if (Application.class.isInstance(applicationContext) == false) {
			throw new IllegalStateException("Gamebase SDK is not active and cannot obtain the Application object");
		}

		final GamebaseSystemInfo systemInfo = GamebaseSystemInfo.getInstance();
		// System info receives the context first; initialize later reads its server URL and sets
		// its app values.
		systemInfo.initialize(applicationContext);

		// Preferences are opened under a fixed store name before the lifecycle tracker and
		// ApplicationInitializer run.
		PreferencesUtil.initialize(applicationContext, "com.pridalio.gamebase");

		Application application = (Application)applicationContext;

		LifecycleTracker.getInstance().initialize(application);

		ApplicationInitializer.getInstance().initialize(applicationContext);

		// The context is stored last, so the check in initialize only passes when every step above
		// returned without throwing.
		context = applicationContext;
	}

	/**
	 * Not the same as activation: true only after the launching request in initialize succeeds.
	 */
	public boolean isInitialized() {
		return initialized;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Built on the first call and reused afterwards. The pool size is fixed at threadPoolSize.
	 */
	public ScheduledExecutorService getExecutor() {
		if (executor == null) {
			Logger.v("GamebaseCore", "new ScheduledThreadPoolExecutor(size:" + threadPoolSize + ")");

			executor = new ScheduledThreadPoolExecutor(threadPoolSize);
		}

		return executor;
	}

	/**
	 * Most managers are shared singletons. GamebaseAnalyticsImpl and GamebaseContactImpl are created new
	 * on each call, so re-initializing replaces them.
	 */
	private void createModules() {
		launchingManager = LaunchingManager.getInstance();
		networkManager = NetworkManager.getInstance();
		authManager = AuthManager.getInstance();
		eventManager = EventManager.getInstance();
		sessionManager = SessionManager.getInstance();
		analyticsManager = new GamebaseAnalyticsImpl(networkManager);
		cacheManager = CacheManager.getInstance();
		contactManager = new GamebaseContactImpl();
	}

	/**
	 * Runs only from the successful launching-info branch of initialize, so
	 * launchingManager.getLaunchingInfo() holds the info just fetched.
	 */
	private void initializeModules(@NonNull final Activity activity, @NonNull final GamebaseConfiguration configuration) {
		Logger.d("GamebaseCore", "initializeModules()");

		// The ban popup flag is passed separately from enablePopup rather than combined with it.
		authManager.initialize(context,
				launchingManager.getLaunchingInfo(),
				configuration.getUIPopupConfiguration().enablePopup,
				configuration.getUIPopupConfiguration().enableBanPopup);

		sessionManager.initialize(activity);

		eventManager.initialize(configuration);
		analyticsManager.initialize(configuration);
		// The cache manager shares the executor that NetworkManager was initialized with.
		cacheManager.initialize(networkManager, getExecutor(), configManager);



		contactManager.initialize();

		// Starts the modules only after every module above has been initialized.
		startModules();

		// Listeners are attached after startModules, so the clearListeners call there does not
		// remove them.
		authManager.addListener(analyticsManager);
		authManager.addListener(cacheManager);
		sessionManager.addListener(analyticsManager);
	}

	/**
	 * clearListeners runs before initializeModules adds analyticsManager to sessionManager, so
	 * after initialization that is the only listener this method leaves on it; moving the clear
	 * after that line would drop it.
	 */
	private void startModules() {
		// The auth manager starts before the session listener list is cleared.
		authManager.start();
		sessionManager.clearListeners();
	}


	/**
	 * These calls need no activation or initialization, because pushSettings exists from
	 * construction.
	 */
	public static final class PushApi {

		public static void setPushEnabled(boolean enabled) {
			getInstance().pushSettings.setEnabled(enabled);
		}

		public static boolean isPushEnabled() {
			return getInstance().pushSettings.isEnabled();
		}
	}


	/**
	 * Getters return null when not initialized. Async calls pass GamebaseError.NOT_INITIALIZED
	 * with null data to a non-null callback and do nothing else.
	 */
	public static final class AuthApi {
		@RequiresInitialization
		@Nullable
		public static String getAccessToken() {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				return null;
			}

			return getInstance().authManager.getAccessToken();
		}

		@RequiresInitialization
		public static String getProviderToken(final String providerName) {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				return null;
			}

			// A null name returns null, but an empty name is passed on, unlike getProviderUserId.
			if (providerName == null) {
				return null;
			}

			// The name is lowercased before lookup, so "ABC" and "abc" find the same token.
			return getInstance().authManager.getProviderToken(providerName.toLowerCase());
		}

		@RequiresInitialization
		public static void logout(@NonNull final Activity activity, @Nullable final GamebaseCallback callback) {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				GamebaseException error = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);

				if (callback != null) {
					callback.onCallback(error);
				}

				return;
			}

			getInstance().authManager.logout(activity, callback);
		}

		@RequiresInitialization
		public static void loginForLastLoggedInProvider(final @NonNull Activity activity, final @Nullable GamebaseDataCallback<AuthToken> callback) {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				final GamebaseException exception = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);

				if (callback != null) {
					callback.onCallback(null, exception);
				}

				return;
			}

			// Uses the status the launching manager already holds instead of requesting it again,
			// as the other login calls do.
			final LaunchingStatus launchingStatus = getInstance().launchingManager.getLaunchingStatus();

			// When not playable, the error is LAUNCHING_NOT_PLAYABLE with a cause that carries the
			// launching status code and message.
			if (launchingStatus.isPlayable() == false) {
				if (callback != null) {
					callback.onCallback(null, GamebaseError.newError("Launching", GamebaseError.LAUNCHING_NOT_PLAYABLE, new GamebaseException("Launching", launchingStatus.getCode(), launchingStatus.getMessage())));
				}
				return;
			}

			getInstance().authManager.loginForLastLoggedInProvider(activity, callback);
		}

		@RequiresInitialization
		public static void issueTransferAccount(final GamebaseDataCallback<TransferAccountInfo> callback) {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				final GamebaseException exception = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);

				if (callback != null) {
					callback.onCallback(null, exception);
				}

				return;
			}

			getInstance().authManager.issueTransferAccount(callback);
		}

		@RequiresInitialization
		public static void renewTransferAccount(final TransferAccountRenewConfiguration configuration, GamebaseDataCallback<TransferAccountInfo> callback) {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				final GamebaseException exception = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);

				if (callback != null) {
					callback.onCallback(null, exception);
				}

				return;
			}

			getInstance().authManager.renewTransferAccount(configuration, callback);
		}

		@RequiresInitialization
		public static void loginWithProvider(final @NonNull Activity activity,
				final @NonNull String providerName,
				final @Nullable Map<String, Object> additionalInfo,
				final @Nullable GamebaseDataCallback<AuthToken> callback) {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				final GamebaseException exception = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);

				if (callback != null) {
					callback.onCallback(null, exception);
				}

				return;
			}

			// The status is requested again on every call. A request error reaches the callback
			// unchanged, and a non-playable status stops the login.
			getInstance().launchingManager.requestLaunchingStatus(new GamebaseDataCallback<LaunchingStatus>() {
				@Override
				public void onCallback(LaunchingStatus launchingStatus, GamebaseException exception) {
					if (exception != null) {
						if (callback != null) {
							callback.onCallback(null, exception);
						}

						return;
					}

					if (launchingStatus.isPlayable() == false) {
						if (callback != null) {
							callback.onCallback(null, GamebaseError.newError("Launching",
									GamebaseError.LAUNCHING_NOT_PLAYABLE,
									new GamebaseException("Launching",
											launchingStatus.getCode(),
											launchingStatus.getMessage())));
						}

						return;
					}

					// providerName is lowercased only here, after the status check, so it must be
					// non-null by then.
					getInstance().authManager.loginWithProvider(activity, providerName.toLowerCase(), additionalInfo, callback);
				}
			});
		}

		/**
		 * The map is wrapped in ProviderCredentials only after the launching check, as the
		 * existing comment notes.
		 */
		@RequiresInitialization
		public static void loginWithCredentials(final @NonNull Activity activity,
				final @NonNull Map<String, Object> credentialInfo,
				final @Nullable GamebaseDataCallback<AuthToken> callback) {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				final GamebaseException exception = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);

				if (callback != null) {
					callback.onCallback(null, exception);
				}

				return;
			}

			getInstance().launchingManager.requestLaunchingStatus(new GamebaseDataCallback<LaunchingStatus>() {
				@Override
				public void onCallback(LaunchingStatus launchingStatus, GamebaseException exception) {
					if (exception != null) {
						if (callback != null) {
							callback.onCallback(null, exception);
						}

						return;
					}

					if (launchingStatus.isPlayable() == false) {
						if (callback != null) {
							callback.onCallback(null, GamebaseError.newError("Launching",
									GamebaseError.LAUNCHING_NOT_PLAYABLE,
									new GamebaseException("Launching",
											launchingStatus.getCode(),
											launchingStatus.getMessage())));
						}

						return;
					}

					// The credentials are wrapped in ProviderCredentials only after the launching check
					// passes.
					final ProviderCredentials credentials = new ProviderCredentials(credentialInfo);

					getInstance().authManager.loginWithCredentials(activity, credentials, callback);
				}
			});
		}

		/**
		 * Same launching gate as loginWithCredentials, then the forcing key is passed to the auth
		 * manager unchanged.
		 */
		@RequiresInitialization
		public static void addMappingForciblyWithCredentials(final @NonNull Activity activity,
				final @NonNull Map<String, Object> credentialInfo,
				final @NonNull String forcingMappingKey,
				final @Nullable GamebaseDataCallback<AuthToken> callback) {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				final GamebaseException exception = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);

				if (callback != null) {
					callback.onCallback(null, exception);
				}

				return;
			}

			getInstance().launchingManager.requestLaunchingStatus(new GamebaseDataCallback<LaunchingStatus>() {
				@Override
				public void onCallback(LaunchingStatus launchingStatus, GamebaseException exception) {
					if (exception != null) {
						if (callback != null) {
							callback.onCallback(null, exception);
						}

						return;
					}

					if (launchingStatus.isPlayable() == false) {
						if (callback != null) {
							callback.onCallback(null, GamebaseError.newError("Launching",
									GamebaseError.LAUNCHING_NOT_PLAYABLE,
									new GamebaseException("Launching",
											launchingStatus.getCode(),
											launchingStatus.getMessage())));
						}

						return;
					}

					final ProviderCredentials credentials = new ProviderCredentials(credentialInfo);

					getInstance().authManager.addMappingForciblyWithCredentials(activity, credentials, forcingMappingKey, callback);
				}
			});
		}

		/**
		 * No launching status check; the id and password go directly to the auth manager.
		 */
		@RequiresInitialization
		public static void transferAccountWithIdPLogin(final String id, final String password, final GamebaseDataCallback<AuthToken> callback) {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				final GamebaseException exception = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);

				if (callback != null) {
					callback.onCallback(null, exception);
				}

				return;
			}

			getInstance().authManager.transferAccountWithIdPLogin(id, password, callback);
		}

		/**
		 * Unlike loginWithProvider, the provider name is passed through without lowercasing.
		 */
		@RequiresInitialization
		public static void addMappingForcibly(@NonNull final Activity activity,
				@NonNull final String providerName,
				@NonNull final String forcingMappingKey,
				@Nullable final Map<String, Object> additionalInfo,
				@Nullable final GamebaseDataCallback<AuthToken> callback) {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				final GamebaseException exception = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);

				if (callback != null) {
					callback.onCallback(null, exception);
				}

				return;
			}

			getInstance().launchingManager.requestLaunchingStatus(new GamebaseDataCallback<LaunchingStatus>() {
				@Override
				public void onCallback(LaunchingStatus launchingStatus, GamebaseException exception) {
					if (exception != null) {
						if (callback != null) {
							callback.onCallback(null, exception);
						}

						return;
					}

					if (launchingStatus.isPlayable() == false) {
						if (callback != null) {
							callback.onCallback(null, GamebaseError.newError("Launching",
									GamebaseError.LAUNCHING_NOT_PLAYABLE,
									new GamebaseException("Launching",
											launchingStatus.getCode(),
											launchingStatus.getMessage())));
						}

						return;
					}

					// providerName reaches the auth manager exactly as given.
					getInstance().authManager.addMappingForcibly(activity, providerName, forcingMappingKey, additionalInfo, callback);
				}
			});
		}

		@RequiresInitialization
		@Nullable
		public static String getUserId() {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				return null;
			}

			return getInstance().authManager.getUserId();
		}

		@RequiresInitialization
		public static String getProviderUserId(String providerName) {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				return null;
			}

			// Both null and empty names return null without calling the auth manager.
			if (providerName == null || providerName.isEmpty()) {
				return null;
			}

			return getInstance().authManager.getProviderUserId(providerName.toLowerCase());
		}

		@RequiresInitialization
		public static AuthProviderProfile getAuthProviderProfile(String providerName) {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				return null;
			}

			// Same null and empty handling as getProviderUserId, then the name is lowercased.
			if (providerName == null || providerName.isEmpty()) {
				return null;
			}

			return getInstance().authManager.getAuthProviderProfile(providerName.toLowerCase());
		}

		@RequiresInitialization
		public static String getLastProvider() {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				return null;
			}

			return getInstance().authManager.getLastProvider();
		}

		@RequiresInitialization
		public static void addMapping(final @NonNull Activity activity,
				final String providerName,
				final @Nullable Map<String, Object> additionalInfo,
				final @Nullable GamebaseDataCallback<AuthToken> callback) {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				final GamebaseException exception = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);

				if (callback != null) {
					callback.onCallback(null, exception);
				}

				return;
			}

			getInstance().launchingManager.requestLaunchingStatus(new GamebaseDataCallback<LaunchingStatus>() {
				@Override
				public void onCallback(LaunchingStatus launchingStatus, GamebaseException exception) {
					if (exception != null) {
						if (callback != null) {
							callback.onCallback(null, exception);
						}

						return;
					}

					if (launchingStatus.isPlayable() == false) {
						if (callback != null) {
							callback.onCallback(null, GamebaseError.newError("Launching",
									GamebaseError.LAUNCHING_NOT_PLAYABLE,
									new GamebaseException("Launching",
											launchingStatus.getCode(),
											launchingStatus.getMessage())));
						}

						return;
					}

					// AuthManager lowercases the provider name, as loginWithProvider does.
					getInstance().authManager.addMapping(activity, providerName, false, additionalInfo, callback);
				}
			});
		}

		@RequiresInitialization
		public static void addMappingWithCredentials(final @NonNull Activity activity,
				final @NonNull Map<String, Object> credentialInfo,
				final @Nullable GamebaseDataCallback<AuthToken> callback) {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				final GamebaseException exception = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);

				if (callback != null) {
					callback.onCallback(null, exception);
				}

				return;
			}

			getInstance().launchingManager.requestLaunchingStatus(new GamebaseDataCallback<LaunchingStatus>() {
				@Override
				public void onCallback(LaunchingStatus launchingStatus, GamebaseException exception) {
					if (exception != null) {
						if (callback != null) {
							callback.onCallback(null, exception);
						}

						return;
					}

					if (launchingStatus.isPlayable() == false) {
						if (callback != null) {
							callback.onCallback(null, GamebaseError.newError("Launching",
									GamebaseError.LAUNCHING_NOT_PLAYABLE,
									new GamebaseException("Launching",
											launchingStatus.getCode(),
											launchingStatus.getMessage())));
						}

						return;
					}

					final ProviderCredentials credentials = new ProviderCredentials(credentialInfo);

					// The credentials are passed wrapped, with the boolean argument fixed to false.
					getInstance().authManager.addMappingWithCredentials(activity, false, credentials, callback);
				}
			});
		}

		/**
		 * The callback takes only an error, so every path reports through
		 * callback.onCallback(exception) with no data.
		 */
		@RequiresInitialization
		public static void removeMapping(final @NonNull Activity activity,
				final String providerName,
				final @Nullable GamebaseCallback callback) {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				final GamebaseException exception = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);

				if (callback != null) {
					callback.onCallback(exception);
				}

				return;
			}

			getInstance().launchingManager.requestLaunchingStatus(new GamebaseDataCallback<LaunchingStatus>() {
				@Override
				public void onCallback(LaunchingStatus launchingStatus, GamebaseException exception) {
					if (exception != null) {
						if (callback != null) {
							callback.onCallback(exception);
						}

						return;
					}

					if (launchingStatus.isPlayable() == false) {
						// The not-playable error is built before the null check on callback,
						// unlike the mapping calls above.
						final GamebaseException error = GamebaseError.newError("Launching",
								GamebaseError.LAUNCHING_NOT_PLAYABLE,
								new GamebaseException("Launching",
										launchingStatus.getCode(),
										launchingStatus.getMessage()));

						if (callback != null) {
							callback.onCallback(error);
						}

						return;
					}

					// AuthManager lowercases the provider name, as loginWithProvider does.
					getInstance().authManager.removeMapping(activity, providerName, callback);
				}
			});
		}

		/**
		 * Like the other transfer-account calls, it skips the launching status check.
		 */
		@RequiresInitialization
		public static void queryTransferAccount(final GamebaseDataCallback<TransferAccountInfo> callback) {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				final GamebaseException exception = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);

				if (callback != null) {
					callback.onCallback(null, exception);
				}

				return;
			}

			getInstance().authManager.queryTransferAccount(callback);
		}

		/**
		 * Withdrawal goes directly to the auth manager without a launching status check.
		 */
		@RequiresInitialization
		public static void withdraw(@NonNull final Activity activity, @Nullable final GamebaseCallback callback) {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				GamebaseException error = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);

				if (callback != null) {
					callback.onCallback(error);
				}

				return;
			}

			getInstance().authManager.withdraw(activity, callback);
		}

		@RequiresInitialization
		@Deprecated
		public static AuthBanInfo getBanInfo() {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				return null;
			}

			AuthBanInfo authBanInfo = null;

			// Converts the BanInfo to the older AuthBanInfo type by writing it to JSON and reading
			// it back, so only fields whose JSON names match are carried over.
			try {
				BanInfo data = getBanInfoDetail();

				if (data == null) {
					authBanInfo = null;
				} else {
					authBanInfo = ValueObject.fromJson(data.toJsonString(), AuthBanInfo.class);
				}
			} catch (Exception e) {
				authBanInfo = null;

				e.printStackTrace();
			}

			return authBanInfo;
		}

		@RequiresInitialization
		public static BanInfo getBanInfoDetail() {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				return null;
			}

			return getInstance().authManager.getBanInfo();
		}

		@RequiresInitialization
		public static List<String> getLinkedProviders() {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				return null;
			}

			return getInstance().authManager.getLinkedProviders();
		}
	}

	/**
	 * Delegates to the contact manager. Before initialization the callback receives error 1.
	 */
	public static class ContactApi {
		@RequiresInitialization
		public static void openContact(@NonNull Activity activity, GamebaseCallback callback) {
			// Here the callback is invoked without a null check, so it must be non-null when
			// Gamebase is not initialized.
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				GamebaseException error = GamebaseError.newError("com.pridalio.android.gamebase.GamebaseCore", GamebaseError.NOT_INITIALIZED);

				callback.onCallback(error);

				return;
			}

			// The contact manager is the one created in the most recent initialize call.
			getInstance().contactManager.show(activity, callback);
		}
	}

	/**
	 * Before initialization both calls log a warning and drop the data; nothing is queued for
	 * later.
	 */
	public static class AnalyticsApi {
		@RequiresInitialization
		public static void updateUserData(GameUserData userData) {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				return;
			}

			// The analytics manager is the instance built in the most recent initialize call.
			getInstance().analyticsManager.setGameUserData(userData);
		}

		@RequiresInitialization
		public static void reportLevelUp(LevelUpData levelUpData) {
			if (!getInstance().isInitialized()) {
				Logger.w("GamebaseCore", "Gamebase is not initialized. Please initialize Gamebase first.");

				return;
			}

			// The level-up data goes to the same analytics manager that receives auth and session
			// events.
			getInstance().analyticsManager.setLevelUpData(levelUpData);
		}
	}

	/**
	 * Kept at runtime and allowed on constructors and methods. Each annotated method still checks
	 * isInitialized itself.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.CONSTRUCTOR, ElementType.METHOD})
	private @interface RequiresInitialization {
		// Matches the warning text the guarded methods log.
		String message() default "Gamebase is not initialized. Please initialize Gamebase first.";
	}

}
