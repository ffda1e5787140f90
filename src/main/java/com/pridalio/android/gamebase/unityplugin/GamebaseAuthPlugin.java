/*
 * Bridges authentication requests from the Unity side to the Gamebase SDK on Android. The
 * constructor registers one handler per request scheme with DelegateManager. Asynchronous handlers
 * parse the message's JSON payload and call the matching Gamebase method, passing
 * UnityPlayer.currentActivity where the method takes one. From the SDK callback they send a
 * NativeMessage to the caller's game object and response method, carrying the request's scheme and
 * handle so the reply can be matched. Synchronous handlers return a string at once, empty when
 * there is no data or a call throws. domain and prefix, set once in the constructor, label the
 * logged warnings (prefix) and the error replies (domain).
 */
package com.pridalio.android.gamebase.unityplugin;

import com.google.gson.Gson;
import com.pridalio.android.gamebase.Gamebase;
import com.pridalio.android.gamebase.GamebaseCallback;
import com.pridalio.android.gamebase.GamebaseDataCallback;
import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.data.BanInfo;
import com.pridalio.android.gamebase.auth.transfer.data.RenewalModeType;
import com.pridalio.android.gamebase.auth.transfer.data.RenewalTargetType;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountInfo;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountRenewConfiguration;
import com.pridalio.android.gamebase.base.GamebaseError;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.JsonUtil;
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;
import com.pridalio.android.gamebase.base.log.Logger;
import com.pridalio.android.gamebase.unityplugin.common.GamebasePluginUtil;
import com.pridalio.android.gamebase.unityplugin.communicator.DelegateManager;
import com.pridalio.android.gamebase.unityplugin.communicator.UnityMessageSender;
import com.pridalio.android.gamebase.unityplugin.communicator.message.NativeMessage;
import com.pridalio.android.gamebase.unityplugin.communicator.message.UnityMessage;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Creating an instance has the side effect of registering every auth handler with the shared
 * DelegateManager. Requests are routed by scheme string, so a handler is reachable only if its
 * scheme is registered here and matches the string the Unity side sends.
 */
public class GamebaseAuthPlugin {
	/**
	 * Error domain built from the simple class name and attached to every error reply sent through
	 * GamebasePluginUtil.sendMessage.
	 */
	private String domain;
	/**
	 * Log prefix built from the simple class name and joined to each exception text logged by the
	 * handlers below.
	 */
	private String prefix;
	
	public GamebaseAuthPlugin() {
		
		// domain and prefix are assigned before any handler is registered, so both are already set
		// by the time a registered handler uses them.
		domain = GamebasePluginUtil.makeDomain(GamebaseAuthPlugin.class.getSimpleName());
		prefix = GamebasePluginUtil.makePrefix(GamebaseAuthPlugin.class.getSimpleName());

		// Async handlers return nothing here; their answer reaches Unity later through
		// UnityMessageSender, once the Gamebase callback fires or an error reply is sent.
		DelegateManager.getInstance().addAsyncDelegate(GamebaseAuth.AUTH_API_LOGIN, new DelegateManager.AsyncListener() {
			@Override
			public void onAsyncDelegate(UnityMessage message) {
				login(message);
			}
		});

		DelegateManager.getInstance().addAsyncDelegate(GamebaseAuth.AUTH_API_LOGIN_ADDITIONAL_INFO, new DelegateManager.AsyncListener() {
			@Override
			public void onAsyncDelegate(UnityMessage message) {
				loginWithAdditionalInfo(message);
			}
		});

		DelegateManager.getInstance().addAsyncDelegate(GamebaseAuth.AUTH_API_LOGIN_CREDENTIAL_INFO, new DelegateManager.AsyncListener() {
			@Override
			public void onAsyncDelegate(UnityMessage message) {
				loginWithCredentialInfo(message);
			}
		});

		DelegateManager.getInstance().addAsyncDelegate(GamebaseAuth.AUTH_API_LOGIN_FOR_LAST_LOGGED_IN_PROVIDER, new DelegateManager.AsyncListener() {
			@Override
			public void onAsyncDelegate(UnityMessage message) {
				loginForLastLoggedInProvider(message);
			}
		});

		DelegateManager.getInstance().addAsyncDelegate(GamebaseAuth.AUTH_API_LOGOUT, new DelegateManager.AsyncListener() {
			@Override
			public void onAsyncDelegate(UnityMessage message) {
				logout(message);
			}
		});

		DelegateManager.getInstance().addAsyncDelegate(GamebaseAuth.AUTH_API_ADD_MAPPING, new DelegateManager.AsyncListener() {
			@Override
			public void onAsyncDelegate(UnityMessage message) {
				addMapping(message);
			}
		});

		DelegateManager.getInstance().addAsyncDelegate(GamebaseAuth.AUTH_API_ADD_MAPPING_CREDENTIAL_INFO, new DelegateManager.AsyncListener() {
			@Override
			public void onAsyncDelegate(UnityMessage message) {
				addMappingWithCredentialInfo(message);
			}
		});

		DelegateManager.getInstance().addAsyncDelegate(GamebaseAuth.AUTH_API_ADD_MAPPING_ADDITIONAL_INFO, new DelegateManager.AsyncListener() {
			@Override
			public void onAsyncDelegate(UnityMessage message) {
				addMappingWithAdditionalInfo(message);
			}
		});

		DelegateManager.getInstance().addAsyncDelegate(GamebaseAuth.AUTH_API_ADD_MAPPING_FORCIBLY, new DelegateManager.AsyncListener() {
			@Override
			public void onAsyncDelegate(UnityMessage message) {
				addMappingForcibly(message);
			}
		});

		DelegateManager.getInstance().addAsyncDelegate(GamebaseAuth.AUTH_API_ADD_MAPPING_FORCIBLY_CREDENTIAL_INFO, new DelegateManager.AsyncListener() {
			@Override
			public void onAsyncDelegate(UnityMessage message) {
				addMappingForciblyWithCredentialInfo(message);
			}
		});

		DelegateManager.getInstance().addAsyncDelegate(GamebaseAuth.AUTH_API_ADD_MAPPING_FORCIBLY_ADDITIONAL_INFO, new DelegateManager.AsyncListener() {
			@Override
			public void onAsyncDelegate(UnityMessage message) {
				addMappingForciblyWithAdditionalInfo(message);
			}
		});

		DelegateManager.getInstance().addAsyncDelegate(GamebaseAuth.AUTH_API_REMOVE_MAPPING, new DelegateManager.AsyncListener() {
			@Override
			public void onAsyncDelegate(UnityMessage message) {
				removeMapping(message);
			}
		});

		DelegateManager.getInstance().addAsyncDelegate(GamebaseAuth.AUTH_API_WITHDRAW, new DelegateManager.AsyncListener() {
			@Override
			public void onAsyncDelegate(UnityMessage message) {
				withdraw(message);
			}
		});

		DelegateManager.getInstance().addAsyncDelegate(GamebaseAuth.AUTH_API_ISSUE_TRANSFER_ACCOUNT, new DelegateManager.AsyncListener() {
			@Override
			public void onAsyncDelegate(UnityMessage message) {
				issueTransferAccount(message);
			}
		});

		DelegateManager.getInstance().addAsyncDelegate(GamebaseAuth.AUTH_API_QUERY_TRANSFER_ACCOUNT, new DelegateManager.AsyncListener() {
			@Override
			public void onAsyncDelegate(UnityMessage message) {
				queryTransferAccount(message);
			}
		});

		DelegateManager.getInstance().addAsyncDelegate(GamebaseAuth.AUTH_API_RENEW_TRANSFER_ACCOUNT, new DelegateManager.AsyncListener() {
			@Override
			public void onAsyncDelegate(UnityMessage message) {
				renewTransferAccount(message);
			}
		});

		DelegateManager.getInstance().addAsyncDelegate(GamebaseAuth.AUTH_API_TRANSFER_ACCOUNT_WITH_IDP_LOGIN, new DelegateManager.AsyncListener() {
			@Override
			public void onAsyncDelegate(UnityMessage message) {
				transferAccountWithIdPLogin(message);
			}
		});
		
		// Sync handlers hand their String result straight back to DelegateManager, so the Unity
		// caller receives it as the call's return value rather than as a later message.
		DelegateManager.getInstance().addSyncDelegate(GamebaseAuth.AUTH_API_GET_AUTH_MAPPING_LIST, new DelegateManager.SyncListener() {
			@Override
			public String onSyncDelegate(UnityMessage message) {
				return getAuthMappingList(message);
			}
		});

		DelegateManager.getInstance().addSyncDelegate(GamebaseAuth.AUTH_API_GET_AUTH_PROVIDER_USERID, new DelegateManager.SyncListener() {
			@Override
			public String onSyncDelegate(UnityMessage message) {
				return getAuthProviderUserID(message);
			}
		});

		DelegateManager.getInstance().addSyncDelegate(GamebaseAuth.AUTH_API_GET_AUTH_PROVIDER_ACCESSTOKEN, new DelegateManager.SyncListener() {
			@Override
			public String onSyncDelegate(UnityMessage message) {
				return getAuthProviderAccessToken(message);
			}
		});

		DelegateManager.getInstance().addSyncDelegate(GamebaseAuth.AUTH_API_GET_AUTH_PROVIDER_PROFILE, new DelegateManager.SyncListener() {
			@Override
			public String onSyncDelegate(UnityMessage message) {
				return getAuthProviderProfile(message);
			}
		});

		DelegateManager.getInstance().addSyncDelegate(GamebaseAuth.AUTH_API_GET_BAN_INFO, new DelegateManager.SyncListener() {
			@Override
			public String onSyncDelegate(UnityMessage message) {
				return getBanInfo(message);
			}
		});
	}

	/**
	 * Reads only providerName from the payload; org.json's optString yields an empty string when
	 * the key is absent, and that empty name is still passed to Gamebase.login.
	 */
	private void login(final UnityMessage message) {
		String providerName = "";
		try {
			JSONObject jsonObj = new JSONObject(message.jsonData);
			providerName = jsonObj.optString("providerName");			
		} catch(Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			// A payload that is not a JSON object is answered at once with INVALID_JSON_FORMAT,
			// and the early return keeps Gamebase.login from being called with a default provider
			// name.
			GamebasePluginUtil.sendMessage(message, GamebaseError.INVALID_JSON_FORMAT, domain, e);
			return;
		}
		
		try {
			// Gamebase.login takes the current Unity activity; the reply is sent from the
			// callback, not when login returns.
			Gamebase.login(UnityPlayer.currentActivity, providerName, new GamebaseDataCallback<AuthToken>() {
				@Override
				public void onCallback(AuthToken data, GamebaseException exception) {
					// Starts as an empty string so a failed login, where data is null, still sends
					// a payload string alongside the exception.
					String strData = "";
					if( data != null ) {
						strData = data.toJsonString();
					}
					// Reuses the request's scheme and handle so the Unity side can pair this reply
					// with the call that started it; the last NativeMessage argument is always
					// null in this class.
					UnityMessageSender.getInstance().sendMessage(message.gameObjectName, message.responseMethodName,
							new NativeMessage(message.scheme, message.handle, exception, strData, null));
				}
			});
		} catch(Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			// Only exceptions thrown synchronously by Gamebase.login land here; they are answered
			// with the fixed code 12001, which is kept apart from the parse failure code above.
			GamebasePluginUtil.sendMessage(message, 12001, domain, e);
		}
	}

	/**
	 * Treats the whole payload as the credential map, with no wrapping key, unlike
	 * addMappingForciblyWithCredentialInfo, which reads a nested credentialInfo object.
	 */
	private void loginWithCredentialInfo(final UnityMessage message) {
		Map<String, Object> credentialInfo = new HashMap<String, Object>();

		try {
			// The map is built by Gson using the runtime class of the empty HashMap, so its values
			// are Gson's default Java types for JSON, such as Double for every number.
			credentialInfo = new Gson().fromJson(message.jsonData, credentialInfo.getClass());
		} catch (Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, GamebaseError.INVALID_JSON_FORMAT, domain, e);
			return;
		}
		
		try {
			Gamebase.login(UnityPlayer.currentActivity, credentialInfo, new GamebaseDataCallback<AuthToken>() {
				@Override
				public void onCallback(AuthToken data, GamebaseException exception) {
					String strData = "";
					if( data != null ) {
						strData = data.toJsonString();
					}
					UnityMessageSender.getInstance().sendMessage(message.gameObjectName, message.responseMethodName,
							new NativeMessage(message.scheme, message.handle, exception, strData, null));
				}
			});
		} catch(Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, 12001, domain, e);
		}
	}

	/**
	 * Needs both providerName and an additionalInfo object from the same payload; either one may
	 * be absent, since opt accessors are used.
	 */
	private void loginWithAdditionalInfo(final UnityMessage message) {
		Map<String, Object> additionalInfo = new HashMap<String, Object>();
		String providerName = "";

		try {
			JSONObject jsonObj = new JSONObject(message.jsonData);
			providerName = jsonObj.optString("providerName");
			JSONObject jsonAdditionalInfo = jsonObj.optJSONObject("additionalInfo");
			// The nested additionalInfo object is converted to a Map by JsonUtil.toMap; a failure
			// there is reported as invalid JSON, just like a parse error.
			additionalInfo = JsonUtil.toMap(jsonAdditionalInfo);
		} catch (Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, GamebaseError.INVALID_JSON_FORMAT, domain, e);
			return;
		}

		try {
			Gamebase.login(UnityPlayer.currentActivity, providerName, additionalInfo, new GamebaseDataCallback<AuthToken>() {
				@Override
				public void onCallback(AuthToken data, GamebaseException exception) {
					String strData = "";
					if( data != null ) {
						strData = data.toJsonString();
					}
					UnityMessageSender.getInstance().sendMessage(message.gameObjectName, message.responseMethodName,
							new NativeMessage(message.scheme, message.handle, exception, strData, null));
				}
			});
		} catch(Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, 12001, domain, e);
		}
	}
	
	/**
	 * Takes no payload, so there is no parse step and no INVALID_JSON_FORMAT path; only a
	 * synchronous throw from the SDK produces an error reply.
	 */
	private void loginForLastLoggedInProvider(final UnityMessage message) {
		try {
			Gamebase.loginForLastLoggedInProvider(UnityPlayer.currentActivity, new GamebaseDataCallback<AuthToken>() {
				@Override
				public void onCallback(AuthToken data, GamebaseException exception) {
					String strData = "";
					if( data != null ) {
						strData = data.toJsonString();
					}
					UnityMessageSender.getInstance().sendMessage(message.gameObjectName, message.responseMethodName,
							new NativeMessage(message.scheme, message.handle, exception, strData, null));
				}
			});
		} catch(Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, 12001, domain, e);
		}
	}

	/**
	 * Like login without data: the callback carries only an exception, so the reply's data field
	 * is null rather than an empty string.
	 */
	private void logout(final UnityMessage message) {
		try {
			Gamebase.logout(UnityPlayer.currentActivity, new GamebaseCallback() {
				@Override
				public void onCallback(GamebaseException exception) {
					// Sent whether or not exception is null; the Unity side tells success from
					// failure by the exception field.
					UnityMessageSender.getInstance().sendMessage(message.gameObjectName, message.responseMethodName,
							new NativeMessage(message.scheme, message.handle, exception, null, null));
				}
			});
		} catch (Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, 12001, domain, e);
		}
	}

	/**
	 * Same shape as login but links another provider to the logged-in account through
	 * Gamebase.addMapping, replying with the resulting AuthToken as JSON.
	 */
	private void addMapping(final UnityMessage message) {
		String providerName = "";
		
		try {
			JSONObject jsonObj = new JSONObject(message.jsonData);
			providerName= jsonObj.optString("providerName");			
		} catch(Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, GamebaseError.INVALID_JSON_FORMAT, domain, e);
			return;
		}
		
		try {
			Gamebase.addMapping(UnityPlayer.currentActivity, providerName, new GamebaseDataCallback<AuthToken>() {
				@Override
				public void onCallback(AuthToken data, GamebaseException exception) {
					String strData = "";
					if( data != null ) {
						strData = data.toJsonString();
					}
					UnityMessageSender.getInstance().sendMessage(message.gameObjectName, message.responseMethodName,
							new NativeMessage(message.scheme, message.handle, exception, strData, null));
				}
			});
		} catch(Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, 12001, domain, e);
		}
	}

	/**
	 * Parses the entire payload as the credential map with Gson, the same way
	 * loginWithCredentialInfo does, before calling the map overload of Gamebase.addMapping.
	 */
	private void addMappingWithCredentialInfo(final UnityMessage message) {
		Map<String, Object> credentialInfo = new HashMap<String, Object>();
		
		try {
			// If the payload is not a JSON object Gson throws, and the request is answered with
			// INVALID_JSON_FORMAT before any Gamebase call.
			credentialInfo = new Gson().fromJson(message.jsonData, credentialInfo.getClass());
		} catch (Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, GamebaseError.INVALID_JSON_FORMAT, domain, e);
			return;
		}
		
		try {
			Gamebase.addMapping(UnityPlayer.currentActivity, credentialInfo, new GamebaseDataCallback<AuthToken>() {
				@Override
				public void onCallback(AuthToken data, GamebaseException exception) {
					String strData = "";
					if( data != null ) {
						strData = data.toJsonString();
					}
					UnityMessageSender.getInstance().sendMessage(message.gameObjectName, message.responseMethodName,
							new NativeMessage(message.scheme, message.handle, exception, strData, null));
				}
			});
		} catch(Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, 12001, domain, e);
		}
	}

	/**
	 * Mirrors loginWithAdditionalInfo, using the providerName plus additionalInfo overload of
	 * Gamebase.addMapping.
	 */
	private void addMappingWithAdditionalInfo(final UnityMessage message) {
		Map<String, Object> additionalInfo = new HashMap<String, Object>();
		String providerName = "";

		try {
			JSONObject jsonObj = new JSONObject(message.jsonData);
			providerName = jsonObj.optString("providerName");
			JSONObject jsonAdditionalInfo = jsonObj.optJSONObject("additionalInfo");
			additionalInfo = JsonUtil.toMap(jsonAdditionalInfo);
		} catch (Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, GamebaseError.INVALID_JSON_FORMAT, domain, e);
			return;
		}

		try {
			Gamebase.addMapping(UnityPlayer.currentActivity, providerName, additionalInfo, new GamebaseDataCallback<AuthToken>() {
				@Override
				public void onCallback(AuthToken data, GamebaseException exception) {
					String strData = "";
					if( data != null ) {
						strData = data.toJsonString();
					}
					UnityMessageSender.getInstance().sendMessage(message.gameObjectName, message.responseMethodName,
							new NativeMessage(message.scheme, message.handle, exception, strData, null));
				}
			});
		} catch(Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, 12001, domain, e);
		}
	}
	
	/**
	 * Reads providerName and forcingMappingKey as flat strings; a missing key becomes an empty
	 * string and is still forwarded to Gamebase.addMappingForcibly.
	 */
	private void addMappingForcibly(final UnityMessage message) {
		String providerName = "";
		String forcingMappingKey = "";
		
		try {
			JSONObject jsonObj = new JSONObject(message.jsonData);
			providerName = jsonObj.optString("providerName");
			forcingMappingKey = jsonObj.optString("forcingMappingKey");
		} catch (Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, GamebaseError.INVALID_JSON_FORMAT, domain, e);
			return;
		}
		
		try {
			Gamebase.addMappingForcibly(UnityPlayer.currentActivity, providerName, forcingMappingKey, new GamebaseDataCallback<AuthToken>() {
				@Override
				public void onCallback(AuthToken data, GamebaseException exception) {
					String strData = "";
					if( data != null ) {
						strData = data.toJsonString();
					}
					UnityMessageSender.getInstance().sendMessage(message.gameObjectName, message.responseMethodName,
							new NativeMessage(message.scheme, message.handle, exception, strData, null));
				}
			});
		} catch(Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, 12001, domain, e);
		}
	}
	
	/**
	 * Unlike the other credential handlers, the credential map sits under a credentialInfo key
	 * next to forcingMappingKey, so org.json and JsonUtil.toMap are used instead of Gson on the
	 * whole payload.
	 */
	private void addMappingForciblyWithCredentialInfo(final UnityMessage message) {
		Map<String, Object> credentialInfo = new HashMap<String, Object>();
		String forcingMappingKey = "";
		
		try {
			JSONObject jsonObj = new JSONObject(message.jsonData);
			// optJSONObject returns null when credentialInfo is missing or is not an object;
			// whatever JsonUtil.toMap makes of that is what reaches the SDK.
			JSONObject jsonCredentialInfo = jsonObj.optJSONObject("credentialInfo");
			credentialInfo = JsonUtil.toMap(jsonCredentialInfo);
			forcingMappingKey = jsonObj.optString("forcingMappingKey");
		} catch (Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, GamebaseError.INVALID_JSON_FORMAT, domain, e);
			return;
		}
		
		try {
			Gamebase.addMappingForcibly(UnityPlayer.currentActivity, credentialInfo, forcingMappingKey, new GamebaseDataCallback<AuthToken>() {
				@Override
				public void onCallback(AuthToken data, GamebaseException exception) {
					String strData = "";
					if( data != null ) {
						strData = data.toJsonString();
					}
					UnityMessageSender.getInstance().sendMessage(message.gameObjectName, message.responseMethodName,
							new NativeMessage(message.scheme, message.handle, exception, strData, null));
				}
			});
		} catch(Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, 12001, domain, e);
		}
	}
	
	/**
	 * Combines the forced mapping key with additionalInfo; the SDK overload takes providerName,
	 * forcingMappingKey and additionalInfo in that order.
	 */
	private void addMappingForciblyWithAdditionalInfo(final UnityMessage message) {
		Map<String, Object> additionalInfo = new HashMap<String, Object>();
		String providerName = "";
		String forcingMappingKey = "";

		try {
		// additionalInfo is converted before the two strings are read, so a conversion failure
		// stops the request even when providerName and forcingMappingKey are present.
		JSONObject jsonObj = new JSONObject(message.jsonData);
		JSONObject jsonAdditionalInfo = jsonObj.optJSONObject("additionalInfo");
		additionalInfo = JsonUtil.toMap(jsonAdditionalInfo);
		providerName = jsonObj.optString("providerName");
		forcingMappingKey = jsonObj.optString("forcingMappingKey");
		} catch (Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, GamebaseError.INVALID_JSON_FORMAT, domain, e);
			return;
		}

		try {
			// The argument order differs from the credential overload above: here the map comes
			// after forcingMappingKey.
			Gamebase.addMappingForcibly(UnityPlayer.currentActivity, providerName, forcingMappingKey, additionalInfo, new GamebaseDataCallback<AuthToken>() {
				@Override
				public void onCallback(AuthToken data, GamebaseException exception) {
					String strData = "";
					if( data != null ) {
						strData = data.toJsonString();
					}
					UnityMessageSender.getInstance().sendMessage(message.gameObjectName, message.responseMethodName,
							new NativeMessage(message.scheme, message.handle, exception, strData, null));
				}
			});
		} catch(Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, 12001, domain, e);
		}
	}
	
	/**
	 * Unlinks the named provider; its callback carries no data, so the reply holds only the
	 * exception, if any.
	 */
	private void removeMapping(final UnityMessage message) {
		String providerName = "";
		
		try {
			JSONObject jsonObj = new JSONObject(message.jsonData);
			providerName = jsonObj.optString("providerName");
		} catch(Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, GamebaseError.INVALID_JSON_FORMAT, domain, e);
			return;
		}
		
		try {
			Gamebase.removeMapping(UnityPlayer.currentActivity, providerName, new GamebaseCallback() {
				@Override
				public void onCallback(GamebaseException exception) {
					// A null data field tells the Unity side there is no payload for this call.
					UnityMessageSender.getInstance().sendMessage(message.gameObjectName, message.responseMethodName,
							new NativeMessage(message.scheme, message.handle, exception, null, null));
				}
			});
		} catch(Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, 12001, domain, e);
		}
	}

	/**
	 * Takes no payload; the activity is the only input, and the reply carries just the callback's
	 * exception.
	 */
	private void withdraw(final UnityMessage message) {
		try {
			Gamebase.withdraw(UnityPlayer.currentActivity, new GamebaseCallback() {
				@Override
				public void onCallback(GamebaseException exception) {
					UnityMessageSender.getInstance().sendMessage(message.gameObjectName, message.responseMethodName,
							new NativeMessage(message.scheme, message.handle, exception, null, null));
				}
			});
		} catch (Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, 12001, domain, e);
		}
	}

	/**
	 * Needs neither the activity nor any payload; the issued TransferAccountInfo is sent back as
	 * JSON, or as an empty string when the callback has no info.
	 */
	private void issueTransferAccount(final UnityMessage message) {
		try {
			Gamebase.issueTransferAccount(new GamebaseDataCallback<TransferAccountInfo>() {
				@Override
				public void onCallback(TransferAccountInfo transferAccountInfo, GamebaseException exception) {
					String strData = "";
					if (transferAccountInfo != null)
					{
						strData = transferAccountInfo.toJsonString();
					}

					UnityMessageSender.getInstance().sendMessage(message.gameObjectName,
							message.responseMethodName,
							new NativeMessage(message.scheme, message.handle, exception, strData, null));
				}
			});
		} catch (Exception e) {
			Logger.w(GamebasePluginUtil.tag,
					GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, 12001, domain, e);
		}
	}

	/**
	 * Same shape as issueTransferAccount but reads the existing transfer account through
	 * Gamebase.queryTransferAccount.
	 */
	private void queryTransferAccount(final UnityMessage message) {
		try {
			Gamebase.queryTransferAccount(new GamebaseDataCallback<TransferAccountInfo>() {
				@Override
				public void onCallback(TransferAccountInfo transferAccountInfo, GamebaseException exception) {
					String strData = "";
					if (transferAccountInfo != null)
					{
						strData = transferAccountInfo.toJsonString();
					}

					UnityMessageSender.getInstance().sendMessage(message.gameObjectName,
							message.responseMethodName,
							new NativeMessage(message.scheme, message.handle, exception, strData, null));
				}
			});
		} catch (Exception e) {
			Logger.w(GamebasePluginUtil.tag,
					GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, 12001, domain, e);
		}
	}

	/**
	 * Builds a TransferAccountRenewConfiguration from the payload's mode and target fields, then
	 * hands it to Gamebase.renewTransferAccount. MANUAL mode reads the new credentials from the
	 * same payload, and every other mode builds an automatic configuration.
	 */
	private void renewTransferAccount(final UnityMessage message) {
		// The -1 is never used: if the first parse succeeds, optInt overwrites it, and if it
		// fails, the method returns.
		int renewalTargetType = -1;
		String renewalModeType = "";
		RenewalModeType modeType;

		try {
			JSONObject jsonObj = new JSONObject(message.jsonData);
			renewalModeType = jsonObj.optString(GameTransferAccount.RENEWAL_MODE_TYPE);
			// optInt yields 0 when the key is absent, and 0 equals RENEWAL_TARGET_TYPE_PASSWORD,
			// so a payload without a target type is treated as a password-only renewal.
			renewalTargetType = jsonObj.optInt(GameTransferAccount.RENEWAL_TARGET_TYPE);
			// The mode string must be the exact name of a RenewalModeType constant, case included,
			// because valueOf accepts nothing else and throws IllegalArgumentException for any
			// other text, a missing mode included. Such a request is answered with code 4, as a
			// payload that does not parse is.
			modeType = RenewalModeType.valueOf(renewalModeType);
		} catch (Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, GamebaseError.INVALID_JSON_FORMAT, domain, e);
			return;
		}

		// Stays null for an unknown manual target type and is passed on as is.
		TransferAccountRenewConfiguration renewConfiguration = null;

		// Only MANUAL takes this branch; every other RenewalModeType constant falls to the
		// automatic configuration below.
		if (modeType == RenewalModeType.MANUAL) {
			// Target 0 renews just the password, taken from accountPassword in the payload, with
			// an empty string if the key is missing.
			if (renewalTargetType == GameTransferAccount.RENEWAL_TARGET_TYPE_PASSWORD) {
				String accountPassword = "";

				try {
					// The payload is parsed again here. It already parsed once above, so this
					// catch only repeats the same invalid-JSON reply path.
					JSONObject jsonObj = new JSONObject(message.jsonData);
					accountPassword = jsonObj.optString(GameTransferAccount.ACCOUNT_PASSWORD);
				} catch (Exception e) {
					Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
					GamebasePluginUtil.sendMessage(message, GamebaseError.INVALID_JSON_FORMAT, domain, e);
					return;
				}

				renewConfiguration = TransferAccountRenewConfiguration.newManualRenewConfiguration(accountPassword);

			} else if (renewalTargetType == GameTransferAccount.RENEWAL_TARGET_TYPE_ID_PASSWORD) {
				String accountId = "";
				String accountPassword = "";

				try {
					JSONObject jsonObj = new JSONObject(message.jsonData);
					accountId = jsonObj.optString(GameTransferAccount.ACCOUNT_ID);
					accountPassword = jsonObj.optString(GameTransferAccount.ACCOUNT_PASSWORD);
				} catch (Exception e) {
					Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
					GamebasePluginUtil.sendMessage(message, GamebaseError.INVALID_JSON_FORMAT, domain, e);
					return;
				}

				// Target 1 renews both id and password; for example, a payload whose accountId and
				// accountPassword are both present sends those two strings unchanged.
				renewConfiguration = TransferAccountRenewConfiguration.newManualRenewConfiguration(accountId, accountPassword);
			}
		} else {
			// The automatic path maps the integer target onto RenewalTargetType instead of reading
			// credentials.
			RenewalTargetType targetType;
			// 1 selects ID_PASSWORD, and every other value, including a missing key read as 0 or
			// an unknown value such as 7, selects PASSWORD through the shared default.
			switch (renewalTargetType) {
				case GameTransferAccount.RENEWAL_TARGET_TYPE_ID_PASSWORD:
					targetType = RenewalTargetType.ID_PASSWORD;
					break;
				case GameTransferAccount.RENEWAL_TARGET_TYPE_PASSWORD:
				default:
					targetType = RenewalTargetType.PASSWORD;
					break;
			}
			// Automatic renewal carries only the target type, so no account id or password is read
			// in this branch.
			renewConfiguration = TransferAccountRenewConfiguration.newAutoRenewConfiguration(targetType);
		}

		try {
			// renewConfiguration is forwarded as built, null included, and the renewed
			// TransferAccountInfo comes back as JSON through the callback.
			Gamebase.renewTransferAccount(renewConfiguration, new GamebaseDataCallback<TransferAccountInfo>() {
				@Override
				public void onCallback(TransferAccountInfo transferAccountInfo, GamebaseException exception) {
					String strData = "";

					if (transferAccountInfo != null)
					{
						strData = transferAccountInfo.toJsonString();
					}

					UnityMessageSender.getInstance().sendMessage(message.gameObjectName,
							message.responseMethodName,
							new NativeMessage(message.scheme, message.handle, exception, strData, null));
				}
			});
		} catch (Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, 12001, domain, e);
		}
	}

	/**
	 * Reads accountId and accountPassword from the payload and passes them to
	 * Gamebase.transferAccountWithIdPLogin; on success the callback's AuthToken is sent back as
	 * JSON.
	 */
	private void transferAccountWithIdPLogin(final UnityMessage message) {
		String accountId = "";
		String accountPassword = "";

		try {
			JSONObject jsonObj = new JSONObject(message.jsonData);
			accountId = jsonObj.optString(GameTransferAccount.ACCOUNT_ID);
			accountPassword = jsonObj.optString(GameTransferAccount.ACCOUNT_PASSWORD);
		} catch (Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, GamebaseError.INVALID_JSON_FORMAT, domain, e);
			return;
		}

		try {
			// This call takes no activity, unlike the login and mapping calls.
			Gamebase.transferAccountWithIdPLogin(accountId, accountPassword, new GamebaseDataCallback<AuthToken>() {
				@Override
				public void onCallback(AuthToken authToken, GamebaseException exception) {
					String strData = "";
					if (authToken != null)
					{
						strData = authToken.toJsonString();
					}

					UnityMessageSender.getInstance().sendMessage(message.gameObjectName,
							message.responseMethodName,
							new NativeMessage(message.scheme, message.handle, exception, strData, null));
				}
			});
		} catch (Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
			GamebasePluginUtil.sendMessage(message, 12001, domain, e);
		}
	}
	
	/**
	 * Returns the mapped provider list as a JSON array made by Gson, or an empty string when the
	 * list is null or the call throws; the message itself is not read.
	 */
	private String getAuthMappingList(UnityMessage message) {
		String strData = "";
		
		try {
			List<String> data = Gamebase.getAuthMappingList();
			
			// With no braces, only the toJson line is guarded by the null check, and strData stays
			// empty otherwise.
			if( data != null )
				strData = new Gson().toJson(data);
		} catch(Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
		}
		
		return strData;
	}
	
	/**
	 * The raw jsonData string is passed straight through as the SDK argument without JSON parsing,
	 * so the Unity side must send the bare value there.
	 */
	private String getAuthProviderUserID(UnityMessage message) {
		String strData = "";
		
		try {
			// A null result is turned into an empty string so the return value is never null on
			// this path; if the call throws, strData keeps its initial empty value.
			strData = Gamebase.getAuthProviderUserID(message.jsonData);
			if( strData == null )
				strData = "";	
		} catch(Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
		}
		
		return strData;
	}
	
	/**
	 * Same contract as getAuthProviderUserID: the raw jsonData goes in as the SDK argument, and a
	 * null or failed lookup returns an empty string.
	 */
	private String getAuthProviderAccessToken(UnityMessage message) {
		String strData = "";
		
		try {
			strData = Gamebase.getAuthProviderAccessToken(message.jsonData);
			if( strData == null )
				strData = "";	
		} catch(Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
		}
		
		return strData;
	}
	
	/**
	 * Returns the profile's own JSON form, or an empty string when the SDK returns null or throws;
	 * the raw jsonData is again the SDK argument.
	 */
	private String getAuthProviderProfile(UnityMessage message) {
		String strData = "";
		
		try {
			AuthProviderProfile data = Gamebase.getAuthProviderProfile(message.jsonData);
			
			if( data != null )
				strData = data.toJsonString();	
		} catch(Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
		}
		
		return strData;
	}
	
	/**
	 * Ignores the message and returns the current BanInfo as JSON, or an empty string when there
	 * is none or the call throws.
	 */
	private String getBanInfo(UnityMessage message) {
		String strData = "";
		
		try {
			BanInfo data = Gamebase.getBanInfo();
			
			if( data != null )
				strData = data.toJsonString();	
		} catch(Exception e) {
			Logger.w(GamebasePluginUtil.tag, GamebasePluginUtil.makeMessage(prefix, e.toString()));
		}
		
		return strData;
	}
	
	/**
	 * Scheme strings that key each handler in DelegateManager; each must match, character for
	 * character, the scheme the Unity side sends, or that request finds no handler.
	 */
	private class GamebaseAuth {
		public static final String AUTH_API_LOGIN								= "gamebase://login";
		public static final String AUTH_API_LOGIN_ADDITIONAL_INFO				= "gamebase://loginWithAdditionalInfo";
		public static final String AUTH_API_LOGIN_CREDENTIAL_INFO				= "gamebase://loginWithCredentialInfo";
		public static final String AUTH_API_LOGIN_FOR_LAST_LOGGED_IN_PROVIDER	= "gamebase://loginForLastLoggedInProvider";
		public static final String AUTH_API_LOGOUT								= "gamebase://logout";
		public static final String AUTH_API_WITHDRAW							= "gamebase://withdraw";
		
		public static final String AUTH_API_ADD_MAPPING							= "gamebase://addMapping";
		public static final String AUTH_API_ADD_MAPPING_CREDENTIAL_INFO			= "gamebase://addMappingWithCredentialInfo";
		public static final String AUTH_API_ADD_MAPPING_ADDITIONAL_INFO			= "gamebase://addMappingWithAdditionalInfo";
		public static final String AUTH_API_ADD_MAPPING_FORCIBLY				= "gamebase://addMappingForcibly";
		public static final String AUTH_API_ADD_MAPPING_FORCIBLY_CREDENTIAL_INFO= "gamebase://addMappingForciblyWithCredentialInfo";
		public static final String AUTH_API_ADD_MAPPING_FORCIBLY_ADDITIONAL_INFO= "gamebase://addMappingForciblyWithAdditionalInfo";
		public static final String AUTH_API_REMOVE_MAPPING						= "gamebase://removeMapping";

		public static final String AUTH_API_ISSUE_TRANSFER_ACCOUNT						= "gamebase://issueTransferAccount";
		public static final String AUTH_API_QUERY_TRANSFER_ACCOUNT					= "gamebase://queryTransferAccount";
		public static final String AUTH_API_RENEW_TRANSFER_ACCOUNT						= "gamebase://renewTransferAccount";
		public static final String AUTH_API_TRANSFER_ACCOUNT_WITH_IDP_LOGIN					= "gamebase://transferAccountWithIdPLogin";

		public static final String AUTH_API_GET_AUTH_MAPPING_LIST				= "gamebase://getAuthMappingList";
		public static final String AUTH_API_GET_AUTH_PROVIDER_USERID			= "gamebase://getAuthProviderUserID";
		public static final String AUTH_API_GET_AUTH_PROVIDER_ACCESSTOKEN		= "gamebase://getAuthProviderAccessToken";
		public static final String AUTH_API_GET_AUTH_PROVIDER_PROFILE			= "gamebase://getAuthProviderProfile";
		public static final String AUTH_API_GET_BAN_INFO						= "gamebase://getBanInfo";
	}

	/**
	 * Payload key names and integer target codes shared by the transfer-account handlers; the
	 * Unity side must send these exact keys and numbers.
	 */
	private class GameTransferAccount {
		public static final String ACCOUNT_ID = "accountId";
		public static final String ACCOUNT_PASSWORD = "accountPassword";
		public static final String RENEWAL_MODE_TYPE = "renewalModeType";
		public static final String RENEWAL_TARGET_TYPE = "renewalTargetType";
		/**
		 * Codes compared with the payload's renewalTargetType: 0 is password only and 1 is id plus
		 * password, while any other number is handled as the renew method's branches describe.
		 */
		public static final int RENEWAL_TARGET_TYPE_PASSWORD = 0;
		public static final int RENEWAL_TARGET_TYPE_ID_PASSWORD = 1;
	}
}
