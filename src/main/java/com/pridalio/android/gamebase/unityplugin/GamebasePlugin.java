/*
 * Bridges Unity script calls to the native Gamebase SDK. The constructor registers one handler per
 * scheme string with DelegateManager. Each handler unpacks a UnityMessage and calls Gamebase. Sync
 * handlers return a String at once, while initialize answers later through UnityMessageSender.
 * Getter handlers turn null results and caught exceptions into an empty string. Observer and
 * server-push events each use one shared listener object, whose callbacks read the handle,
 * GameObject name and method name stored by the latest add call.
 */
package com.pridalio.android.gamebase.unityplugin;

import com.pridalio.android.gamebase.Gamebase;
import com.pridalio.android.gamebase.GamebaseConfiguration;
import com.pridalio.android.gamebase.GamebaseDataCallback;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;
import com.pridalio.android.gamebase.observer.Observer;
import com.pridalio.android.gamebase.observer.ObserverMessage;
import com.pridalio.android.gamebase.serverpush.ServerPushEvent;
import com.pridalio.android.gamebase.serverpush.ServerPushEventMessage;
import com.pridalio.android.gamebase.unityplugin.common.GamebasePluginUtil;
import com.pridalio.android.gamebase.unityplugin.communicator.DelegateManager;
import com.pridalio.android.gamebase.unityplugin.communicator.UnityMessageSender;
import com.pridalio.android.gamebase.unityplugin.communicator.message.NativeMessage;
import com.pridalio.android.gamebase.unityplugin.communicator.message.UnityMessage;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Gamebase Unity plugin.
 */
public class GamebasePlugin {
    /**
     * Error domain built by GamebasePluginUtil from the simple class name; initialize passes it to
     * GamebasePluginUtil.sendMessage when it reports a failure to Unity.
     */
    private String domain = GamebasePluginUtil.makeDomain(GamebasePlugin.class.getSimpleName());
    /**
     * Prefix built from the same class name and put in front of each warning this class logs
     * through Logger.w.
     */
    private String prefix = GamebasePluginUtil.makePrefix(GamebasePlugin.class.getSimpleName());

    /**
     * Routing for observer events: addObserver copies it from the registering message, and
     * removeObserver resets it to -1 and empty names. observerListener reads these fields when
     * each event arrives rather than capturing them, so a later addObserver sends subsequent
     * events to the new target.
     */
    private int observerHandle = -1;
    private String observerGameObjectName = null;
    private String observerResponseMethodName = null;
    /**
     * Routing for server-push events, kept by addServerPushEvent and removeServerPushEvent in the
     * same way as the observer fields above.
     */
    private int pushEventHandle = -1;
    private String pushEventGameObjectName = null;
    private String pushEventResponseMethodName = null;

    /**
     * Scheme strings that key each handler in DelegateManager. The add-observer and
     * add-server-push-event schemes are also placed on the NativeMessage of each forwarded event.
     */
    private class GamebaseAPI {
        public static final String GAMEBASE_API_INITIALIZE = "gamebase://initialize";
        public static final String GAMEBASE_API_SET_DEBUG_MODE = "gamebase://setDebugMode";
        public static final String GAMEBASE_API_GET_SDK_VERSION = "gamebase://getSDKVersion";
        public static final String GAMEBASE_API_GET_USERID = "gamebase://getUserID";
        public static final String GAMEBASE_API_GET_ACCESSTOKEN = "gamebase://getAccessToken";
        public static final String GAMEBASE_API_GET_LAST_LOGGED_IN_PROVIDER = "gamebase://getLastLoggedInProvider";
        public static final String GAMEBASE_API_GET_LANGUAGE_CODE = "gamebase://getLanguageCode";
        public static final String GAMEBASE_API_GET_DEVICE_LANGUAGE_CODE = "gamebase://getDeviceLanguageCode";
        public static final String GAMEBASE_API_GET_CARRIER_CODE = "gamebase://getCarrierCode";
        public static final String GAMEBASE_API_GET_CARRIER_NAME = "gamebase://getCarrierName";
        public static final String GAMEBASE_API_GET_COUNTRY_CODE = "gamebase://getCountryCode";
        public static final String GAMEBASE_API_GET_COUNTRY_CODE_OF_USIM = "gamebase://getCountryCodeOfUSIM";
        public static final String GAMEBASE_API_GET_COUNTRY_CODE_OF_DEVICE = "gamebase://getCountryCodeOfDevice";
        public static final String GAMEBASE_API_IS_SANDBOX = "gamebase://isSandbox";
        public static final String GAMEBASE_API_SET_DISPLAY_LANGUAGE_CODE = "gamebase://setDisplayLanguageCode";
        public static final String GAMEBASE_API_GET_DISPLAY_LANGUAGE_CODE = "gamebase://getDisplayLanguageCode";
        public static final String GAMEBASE_API_ADD_OBSERVER = "gamebase://addObserver";
        public static final String GAMEBASE_API_REMOVE_OBSERVER = "gamebase://removeObserver";
        public static final String GAMEBASE_API_ADD_SERVER_PUSH_EVENT = "gamebase://addServerPushEvent";
        public static final String GAMEBASE_API_REMOVE_SERVER_PUSH_EVENT = "gamebase://removeServerPushEvent";

    }

    /**
     * One listener instance for the life of the plugin; the same object is passed to
     * Gamebase.addObserver and Gamebase.removeObserver.
     */
    private Observer observerListener = new Observer() {

        @Override
        public void onUpdate(final ObserverMessage message) {
            // A null message is dropped without sending anything to Unity.
            if (message == null) {
                return;
            }
            // The payload is message.toString(); the NativeMessage carries the stored handle and
            // this string, with no exception attached.
            String jsonResponse = message.toString();
            // Target and handle come from the fields last written by addObserver or
            // removeObserver, read at send time.
            UnityMessageSender.getInstance().sendMessage(
                observerGameObjectName, observerResponseMethodName,
                new NativeMessage(GamebaseAPI.GAMEBASE_API_ADD_OBSERVER,
                    observerHandle, null, jsonResponse, null));
        }
    };

    /**
     * Shared server-push listener; the same instance goes to Gamebase.addServerPushEvent and
     * Gamebase.removeServerPushEvent.
     */
    private ServerPushEvent serverPushEventListener = new ServerPushEvent() {

        @Override
        public void onReceive(final ServerPushEventMessage message) {
            // A null push message is ignored, so Unity receives nothing for it.
            if (message == null) {
                return;
            }
            String jsonResponse = message.toString();

            // Routing comes from the push-event fields as they stand when the event arrives,
            // tagged with the add-server-push-event scheme.
            UnityMessageSender.getInstance().sendMessage(
                pushEventGameObjectName, pushEventResponseMethodName,
                new NativeMessage(GamebaseAPI.GAMEBASE_API_ADD_SERVER_PUSH_EVENT,
                    pushEventHandle, null, jsonResponse, null));
        }
    };

    /**
     * Registration runs once per plugin instance. initialize and setDebugMode use AsyncListener,
     * which returns nothing, and only initialize replies later. Every other scheme uses a
     * SyncListener whose String return value is handed back to DelegateManager.
     */
    public GamebasePlugin() {
        DelegateManager.getInstance().addAsyncDelegate(GamebaseAPI.GAMEBASE_API_INITIALIZE, new DelegateManager.AsyncListener() {
            @Override
            public void onAsyncDelegate(final UnityMessage message) {
                initialize(message);
            }
        });

        // Async like initialize, but setDebugMode never sends any reply to Unity, not even on
        // failure.
        DelegateManager.getInstance().addAsyncDelegate(GamebaseAPI.GAMEBASE_API_SET_DEBUG_MODE, new DelegateManager.AsyncListener() {
            @Override
            public void onAsyncDelegate(final UnityMessage message) {
                setDebugMode(message);
            }
        });

        // From here on, each sync handler simply forwards the UnityMessage to the private method
        // of the same purpose and returns its string.
        DelegateManager.getInstance().addSyncDelegate(GamebaseAPI.GAMEBASE_API_GET_SDK_VERSION, new DelegateManager.SyncListener() {
            @Override
            public String onSyncDelegate(final UnityMessage message) {
                return getSDKVersion(message);
            }
        });

        DelegateManager.getInstance().addSyncDelegate(GamebaseAPI.GAMEBASE_API_GET_USERID, new DelegateManager.SyncListener() {
            @Override
            public String onSyncDelegate(final UnityMessage message) {
                return getUserID(message);
            }
        });

        DelegateManager.getInstance().addSyncDelegate(GamebaseAPI.GAMEBASE_API_GET_ACCESSTOKEN, new DelegateManager.SyncListener() {
            @Override
            public String onSyncDelegate(final UnityMessage message) {
                return getAccessToken(message);
            }
        });

        DelegateManager.getInstance().addSyncDelegate(GamebaseAPI.GAMEBASE_API_GET_LAST_LOGGED_IN_PROVIDER, new DelegateManager.SyncListener() {
            @Override
            public String onSyncDelegate(final UnityMessage message) {
                return getLastLoggedInProvider(message);
            }
        });

        DelegateManager.getInstance().addSyncDelegate(GamebaseAPI.GAMEBASE_API_GET_LANGUAGE_CODE, new DelegateManager.SyncListener() {
            @Override
            public String onSyncDelegate(final UnityMessage message) {
                return getLanguageCode(message);
            }
        });

        DelegateManager.getInstance().addSyncDelegate(GamebaseAPI.GAMEBASE_API_GET_DEVICE_LANGUAGE_CODE, new DelegateManager.SyncListener() {
            @Override
            public String onSyncDelegate(final UnityMessage message) {
                return getDeviceLanguageCode(message);
            }
        });

        DelegateManager.getInstance().addSyncDelegate(GamebaseAPI.GAMEBASE_API_GET_CARRIER_CODE, new DelegateManager.SyncListener() {
            @Override
            public String onSyncDelegate(final UnityMessage message) {
                return getCarrierCode(message);
            }
        });

        DelegateManager.getInstance().addSyncDelegate(GamebaseAPI.GAMEBASE_API_GET_CARRIER_NAME, new DelegateManager.SyncListener() {
            @Override
            public String onSyncDelegate(final UnityMessage message) {
                return getCarrierName(message);
            }
        });

        DelegateManager.getInstance().addSyncDelegate(GamebaseAPI.GAMEBASE_API_GET_COUNTRY_CODE, new DelegateManager.SyncListener() {
            @Override
            public String onSyncDelegate(final UnityMessage message) {
                return getCountryCode(message);
            }
        });

        DelegateManager.getInstance().addSyncDelegate(GamebaseAPI.GAMEBASE_API_GET_COUNTRY_CODE_OF_USIM, new DelegateManager.SyncListener() {
            @Override
            public String onSyncDelegate(final UnityMessage message) {
                return getCountryCodeOfUSIM(message);
            }
        });

        DelegateManager.getInstance().addSyncDelegate(GamebaseAPI.GAMEBASE_API_GET_COUNTRY_CODE_OF_DEVICE, new DelegateManager.SyncListener() {
            @Override
            public String onSyncDelegate(final UnityMessage message) {
                return getCountryCodeOfDevice(message);
            }
        });

        DelegateManager.getInstance().addSyncDelegate(GamebaseAPI.GAMEBASE_API_IS_SANDBOX, new DelegateManager.SyncListener() {
            @Override
            public String onSyncDelegate(final UnityMessage message) {
                return isSandbox(message);
            }
        });

        // Registered as sync even though it only sets a value; the returned string is always
        // empty.
        DelegateManager.getInstance().addSyncDelegate(GamebaseAPI.GAMEBASE_API_SET_DISPLAY_LANGUAGE_CODE, new DelegateManager.SyncListener() {
            @Override
            public String onSyncDelegate(final UnityMessage message) {
                return setDisplayLanguageCode(message);
            }
        });

        DelegateManager.getInstance().addSyncDelegate(GamebaseAPI.GAMEBASE_API_GET_DISPLAY_LANGUAGE_CODE, new DelegateManager.SyncListener() {
            @Override
            public String onSyncDelegate(final UnityMessage message) {
                return getDisplayLanguageCode(message);
            }
        });

        // Observer and push-event registration return "" at once; later events reach Unity through
        // the stored routing instead of this return value.
        DelegateManager.getInstance().addSyncDelegate(GamebaseAPI.GAMEBASE_API_ADD_OBSERVER, new DelegateManager.SyncListener() {
            @Override
            public String onSyncDelegate(final UnityMessage message) {
                return addObserver(message);
            }
        });

        DelegateManager.getInstance().addSyncDelegate(GamebaseAPI.GAMEBASE_API_REMOVE_OBSERVER, new DelegateManager.SyncListener() {
            @Override
            public String onSyncDelegate(final UnityMessage message) {
                return removeObserver(message);
            }
        });

        DelegateManager.getInstance().addSyncDelegate(GamebaseAPI.GAMEBASE_API_ADD_SERVER_PUSH_EVENT, new DelegateManager.SyncListener() {
            @Override
            public String onSyncDelegate(final UnityMessage message) {
                return addServerPushEvent(message);
            }
        });

        DelegateManager.getInstance().addSyncDelegate(GamebaseAPI.GAMEBASE_API_REMOVE_SERVER_PUSH_EVENT, new DelegateManager.SyncListener() {
            @Override
            public String onSyncDelegate(final UnityMessage message) {
                return removeServerPushEvent(message);
            }
        });
    }

    /**
     * Errors are reported in two stages. A parsing failure is sent with
     * GamebaseError.INVALID_JSON_FORMAT. A failure while building the configuration or starting
     * Gamebase is sent with code 12001. Both replies go through GamebasePluginUtil.sendMessage and
     * carry this message's routing.
     */
    private void initialize(final UnityMessage message) {
        String appID, appVersion;
        String zoneType;
        boolean enablePopup, enableLaunchingStatusPopup, enableBanPopup;
        String storeCode, fcmSenderId;
        String displayLanguageCode;

        try {
            // The org.json opt accessors return "" for a missing string key and false for a
            // missing boolean key, so only input that fails to parse reaches the catch. For
            // example {"appID":"a"} gives appVersion "" and all three popup flags false.
            JSONObject jsonObject = new JSONObject(message.jsonData);
            appID = jsonObject.optString("appID");
            appVersion = jsonObject.optString("appVersion");
            zoneType = jsonObject.optString("zoneType");
            enablePopup = jsonObject.optBoolean("enablePopup");
            enableLaunchingStatusPopup = jsonObject.optBoolean("enableLaunchingStatusPopup");
            enableBanPopup = jsonObject.optBoolean("enableBanPopup");
            storeCode = jsonObject.optString("storeCode");
            fcmSenderId = jsonObject.optString("fcmSenderId");
            displayLanguageCode = jsonObject.optString("displayLanguageCode");

        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));

            // The return is required because the locals are definitely assigned only when parsing
            // succeeded; without it the configuration block below could not read them.
            GamebasePluginUtil.sendMessage(message, GamebaseError.INVALID_JSON_FORMAT, domain, e);
            return;
        }

        try {
            // appID and appVersion go to the Builder constructor; the remaining values are applied
            // through setters chained on the same builder.
            GamebaseConfiguration.Builder configuration = new GamebaseConfiguration.Builder(appID, appVersion);

            configuration
                .setZoneType(zoneType)
                .enablePopup(enablePopup)
                .enableLaunchingStatusPopup(enableLaunchingStatusPopup)
                .enableBanPopup(enableBanPopup)
                .setStoreCode(storeCode)
                .setFCMSenderId(fcmSenderId)
                .setDisplayLanguageCode(displayLanguageCode);

            // The current Unity Activity is handed to Gamebase. On success the callback is the
            // only reply path, so Unity hears back only when Gamebase invokes it.
            Gamebase.initialize(UnityPlayer.currentActivity, configuration.build(), new GamebaseDataCallback<LaunchingInfo>() {
                @Override
                public void onCallback(LaunchingInfo launchingInfo, GamebaseException exception) {
                    // A null launchingInfo leaves the payload as "", so Unity receives an empty
                    // string together with whatever exception Gamebase supplied.
                    String jsonResponse = "";
                    if (launchingInfo != null) {
                        jsonResponse = launchingInfo.toJsonString();
                    }

                    // The reply reuses the incoming scheme, handle, GameObject and method name, so
                    // it pairs with the request that started it.
                    UnityMessageSender.getInstance().sendMessage(
                        message.gameObjectName, message.responseMethodName,
                        new NativeMessage(message.scheme, message.handle, exception, jsonResponse, null));
                }
            });
        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));

            // Sends code 12001 with the domain and the caught exception; no return is needed
            // because this is the last statement.
            GamebasePluginUtil.sendMessage(message, 12001, domain, e);
        }
    }

    private void setDebugMode(final UnityMessage message) {
        try {
            JSONObject jsonObject = new JSONObject(message.jsonData);
            // getBoolean, unlike optBoolean, throws when isDebugMode is missing or not a boolean.
            // Such input only logs a warning, and Gamebase.setDebugMode is not called.
            boolean isDebugMode = jsonObject.getBoolean("isDebugMode");
            Gamebase.setDebugMode(isDebugMode);

        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
        }
    }

    /**
     * Getter pattern repeated by the handlers below: start from "", replace a null SDK result with
     * "", and on an exception log it and return "". The message argument is not read.
     */
    private String getSDKVersion(final UnityMessage message) {
        String sdkVersion = "";

        try {
            sdkVersion = Gamebase.getSDKVersion();
            if (sdkVersion == null) {
                sdkVersion = "";
            }
        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
        }
        return sdkVersion;
    }

    /**
     * Same null-to-empty and exception-to-empty handling as getSDKVersion, applied to
     * Gamebase.getUserID.
     */
    private String getUserID(final UnityMessage message) {
        String userID = "";

        try {
            userID = Gamebase.getUserID();
            if (userID == null) {
                userID = "";
            }
        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
        }
        return userID;
    }

    /**
     * Same pattern; when Gamebase returns no token, Unity receives "" rather than null.
     */
    private String getAccessToken(final UnityMessage message) {
        String accessToken = "";

        try {
            accessToken = Gamebase.getAccessToken();
            if (accessToken == null) {
                accessToken = "";
            }
        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
        }
        return accessToken;
    }

    /**
     * Same pattern over Gamebase.getLastLoggedInProvider.
     */
    private String getLastLoggedInProvider(final UnityMessage message) {
        String lastLoggedInProvider = "";

        try {
            lastLoggedInProvider = Gamebase.getLastLoggedInProvider();
            if (lastLoggedInProvider == null) {
                lastLoggedInProvider = "";
            }
        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
        }
        return lastLoggedInProvider;
    }

    /**
     * Same pattern over Gamebase.getLanguageCode.
     */
    private String getLanguageCode(final UnityMessage message) {
        String languageCode = "";
        try {
            languageCode = Gamebase.getLanguageCode();
            if (languageCode == null) {
                languageCode = "";
            }
        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
        }
        return languageCode;
    }

    /**
     * Same pattern over Gamebase.getDeviceLanguageCode.
     */
    private String getDeviceLanguageCode(final UnityMessage message) {
        String deviceLanguageCode = "";

        try {
            deviceLanguageCode = Gamebase.getDeviceLanguageCode();
            if (deviceLanguageCode == null) {
                deviceLanguageCode = "";
            }
        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
        }
        return deviceLanguageCode;
    }

    /**
     * Same pattern over Gamebase.getCarrierCode.
     */
    private String getCarrierCode(final UnityMessage message) {
        String carrierCode = "";

        try {
            carrierCode = Gamebase.getCarrierCode();
            if (carrierCode == null) {
                carrierCode = "";
            }
        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
        }
        return carrierCode;
    }

    /**
     * Same pattern over Gamebase.getCarrierName.
     */
    private String getCarrierName(final UnityMessage message) {
        String carrierName = "";

        try {
            carrierName = Gamebase.getCarrierName();
            if (carrierName == null) {
                carrierName = "";
            }
        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
        }
        return carrierName;
    }

    /**
     * Same pattern over Gamebase.getCountryCode.
     */
    private String getCountryCode(final UnityMessage message) {
        String countryCode = "";

        try {
            countryCode = Gamebase.getCountryCode();
            if (countryCode == null) {
                countryCode = "";
            }
        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
        }
        return countryCode;
    }

    /**
     * Same pattern over Gamebase.getCountryCodeOfUSIM.
     */
    private String getCountryCodeOfUSIM(final UnityMessage message) {
        String countryCodeOfUSIM = "";

        try {
            countryCodeOfUSIM = Gamebase.getCountryCodeOfUSIM();
            if (countryCodeOfUSIM == null) {
                countryCodeOfUSIM = "";
            }
        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
        }
        return countryCodeOfUSIM;
    }

    /**
     * Same pattern over Gamebase.getCountryCodeOfDevice.
     */
    private String getCountryCodeOfDevice(final UnityMessage message) {
        String countryCodeOfDevice = "";

        try {
            countryCodeOfDevice = Gamebase.getCountryCodeOfDevice();
            if (countryCodeOfDevice == null) {
                countryCodeOfDevice = "";
            }
        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
        }
        return countryCodeOfDevice;
    }

    /**
     * Unlike the getters, this one wraps its result in a JSON object, for example
     * {"isSandbox":true}. If building that object throws, the reply is the empty string instead.
     */
    private String isSandbox(final UnityMessage message) {
        String jsonResponse = "";

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isSandbox", Gamebase.isSandbox());
            jsonResponse = jsonObject.toString();

        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
        }
        return jsonResponse;
    }

    private String setDisplayLanguageCode(final UnityMessage message) {
        // jsonData is passed to Gamebase as the language code itself, not parsed as JSON. With no
        // try block here, an exception from Gamebase reaches whatever called the sync delegate.
        Gamebase.setDisplayLanguageCode(message.jsonData);
        return "";
    }

    /**
     * Same null-to-empty and exception-to-empty handling as getSDKVersion, applied to
     * Gamebase.getDisplayLanguageCode.
     */
    private String getDisplayLanguageCode(final UnityMessage message) {
        String displayLanguageCode = "";

        try {
            displayLanguageCode = Gamebase.getDisplayLanguageCode();
            if (displayLanguageCode == null) {
                displayLanguageCode = "";
            }
        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
        }
        return displayLanguageCode;
    }

    /**
     * Stores the caller's handle and routing before registering, so observerListener already has a
     * target when Gamebase first calls it. A second call overwrites the target and passes the same
     * listener instance to Gamebase again.
     */
    private String addObserver(final UnityMessage message) {
        try {
            observerHandle = message.handle;
            observerGameObjectName = message.gameObjectName;
            observerResponseMethodName = message.responseMethodName;
            Gamebase.addObserver(observerListener);

        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
        }
        return "";
    }

    private String removeObserver(final UnityMessage message) {
        try {
            // The fields are cleared before unregistering; the names become empty strings, not the
            // initial null.
            observerHandle = -1;
            observerGameObjectName = "";
            observerResponseMethodName = "";
            Gamebase.removeObserver(observerListener);

        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
        }

        return "";
    }

    /**
     * Same flow as addObserver, for server-push events: routing is stored first, then the shared
     * listener is registered.
     */
    private String addServerPushEvent(final UnityMessage message) {
        try {
            pushEventHandle = message.handle;
            pushEventGameObjectName = message.gameObjectName;
            pushEventResponseMethodName = message.responseMethodName;
            Gamebase.addServerPushEvent(serverPushEventListener);

        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
        }
        return "";
    }

    private String removeServerPushEvent(final UnityMessage message) {
        try {
            // Resets the push routing to -1 and empty names, then unregisters the shared push
            // listener; any exception is only logged.
            pushEventHandle = -1;
            pushEventGameObjectName = "";
            pushEventResponseMethodName = "";
            Gamebase.removeServerPushEvent(serverPushEventListener);

        } catch (Exception e) {
            Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
        }

        return "";
    }
}
