/*
 * Loads a JSON table of UI strings from a raw resource and exposes the strings for the active
 * display language as a LanguageSet of final fields. initialize builds the single instance. Its
 * constructor creates the Gson, parses the resource through ResourceStringTable, stores the
 * configuration code and then selects a language. Selection tries the requested code, then the
 * device code, then "en". A successful try builds a LanguageSet by overlaying the chosen
 * language's strings on the default table, stores it in a static field, and getLanguageSet hands
 * that field out.
 */
package com.pridalio.android.gamebase.base.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.pridalio.android.gamebase.base.DeviceInfo;
import com.pridalio.android.gamebase.base.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class DisplayLanguage {
    private final static String TAG = "DisplayLanguage";

    /**
     * The resource is found at runtime by name through getIdentifier, so it must be a file called
     * localizedstring in res/raw of the app package.
     */
    private final static String GAMEBASE_RAW_DIR_NAME = "raw";
    private final static String GAMEBASE_DISPLAY_LANGUAGE_FILE_NAME = "localizedstring";
    /**
     * "en" plays three roles: the first code tried at construction, the last fallback in
     * setLanguage, and the base table every other language is overlaid on.
     */
    private final static String DEFAULT_DISPLAY_LANGUAGE_CODE = "en";

    /**
     * These codes are offered to callers but not read by this class. A code only takes effect if
     * the JSON has a top-level key spelled exactly the same, including the region suffix in
     * "zh-CN".
     */
    public static class Code {
        public static final String English = "en";
        public static final String Chinese_Simplified = "zh-CN";
        public static final String Japanese = "ja";
        public static final String Korean = "ko";
        public static final String Russian = "ru";
        public static final String German = "de";
        public static final String French = "fr";
        public static final String Spanish = "es";
        public static final String Italian = "it";
        public static final String Finnish = "fi";
        public static final String Portuguese = "pt";
        public static final String Thai = "th";
        public static final String Malay = "ms";
        public static final String Indonesian = "id";
        public static final String Vietnamese  = "vi";
    }

    /**
     * The configuration and console codes are only stored and returned. The display code is the
     * last one accepted by trySetLanguage, and the device code is filled lazily from DeviceInfo.
     */
    private String configurationLanguageCode;
    private String deviceLanguageCode;
    private String displayLanguageCode;
    private String consoleLanguageCode;

    /**
     * Both statics are shared by all callers. instance is set only inside the constructor, and
     * languageSet is replaced on each successful language change.
     */
    private static DisplayLanguage instance = null;
    private static LanguageSet languageSet = null;
    private ResourceStringTable displayStringTable;
    /**
     * This text stands in for any key the chosen strings lack, so a missing translation shows as
     * "-" instead of null.
     */
    private final String PARSING_ERROR_STRING = "-";
    private Gson gson = null;

    /**
     * Each constant's key equals its own name and is the exact JSON key that lookupText searches
     * for. A new string needs a constant here plus a field and assignment in LanguageSet.
     */
    private enum LanguageKey {
        // common
        common_ok_button("common_ok_button"),
        common_cancel_button("common_cancel_button"),
        common_close_button("common_close_button"),
        common_positive_button("common_positive_button"),
        common_negative_button("common_negative_button"),
        common_show_detail_button("common_show_detail_button"),
        common_show_detail_message("common_show_detail_message"),
        common_error_label("common_error_label"),
        common_notice_title("common_notice_title"),

        // ban
        ban_title("ban_title"),
        ban_detailpage_title("ban_detailpage_title"),
        ban_detailpage_cs_guide_message("ban_detailpage_cs_guide_message"),
        ban_user_message("ban_user_message"),
        ban_description_label("ban_description_label"),
        ban_user_id_label("ban_user_id_label"),
        ban_reason_label("ban_reason_label"),
        ban_date_label("ban_date_label"),
        ban_cs_label("ban_cs_label"),
        ban_permanent_label("ban_permanent_label"),

        // launching
        launching_maintenance_title("launching_maintenance_title"),
        launching_maintenance_message("launching_maintenance_message"),
        launching_update_required_title("launching_update_required_title"),
        launching_update_recommended_title("launching_update_recommended_title"),
        launching_update_now_label("launching_update_now_label"),
        launching_update_later_label("launching_update_later_label"),
        launching_blocked_user_title("launching_blocked_user_title"),
        launching_service_closed_title("launching_service_closed_title"),

        // server push
        server_push_kickout_message("server_push_kickout_message"),

        // market error
        android_launching_market_app_not_exist_message("android_launching_market_app_not_exist_message");
        ;

        private final String key;

        LanguageKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * An inner, non-static class, so it can only be created through a DisplayLanguage instance,
     * and it reads PARSING_ERROR_STRING from it. Each field is resolved once, so the object is an
     * unchanging snapshot.
     */
    public class LanguageSet {
        private Map<String, String> texts;

        private LanguageSet(Map<String, String> texts) {
            // The map is copied so later changes to the caller's map cannot leak in. A null map
            // leaves texts null, and then every field below becomes "-".
            if (texts != null) {
                this.texts = new HashMap<String, String>(texts);
            }

            common_ok_button = lookupText(LanguageKey.common_ok_button);
            common_cancel_button = lookupText(LanguageKey.common_cancel_button);
            common_close_button = lookupText(LanguageKey.common_close_button);
            common_positive_button = lookupText(LanguageKey.common_positive_button);
            common_negative_button = lookupText(LanguageKey.common_negative_button);
            common_show_detail_button = lookupText(LanguageKey.common_show_detail_button);
            common_show_detail_message = lookupText(LanguageKey.common_show_detail_message);
            common_error_label = lookupText(LanguageKey.common_error_label);
            common_notice_title = lookupText(LanguageKey.common_notice_title);

            ban_title = lookupText(LanguageKey.ban_title);
            ban_detailpage_title = lookupText(LanguageKey.ban_detailpage_title);
            ban_detailpage_cs_guide_message = lookupText(LanguageKey.ban_detailpage_cs_guide_message);
            ban_user_message = lookupText(LanguageKey.ban_user_message);
            ban_description_label = lookupText(LanguageKey.ban_description_label);
            ban_user_id_label = lookupText(LanguageKey.ban_user_id_label);
            ban_reason_label = lookupText(LanguageKey.ban_reason_label);
            ban_date_label = lookupText(LanguageKey.ban_date_label);
            ban_cs_label = lookupText(LanguageKey.ban_cs_label);
            ban_permanent_label = lookupText(LanguageKey.ban_permanent_label);

            launching_maintenance_title = lookupText(LanguageKey.launching_maintenance_title);
            launching_maintenance_message = lookupText(LanguageKey.launching_maintenance_message);

            launching_update_required_title = lookupText(LanguageKey.launching_update_required_title);
            launching_update_recommended_title = lookupText(LanguageKey.launching_update_recommended_title);
            launching_update_now_label = lookupText(LanguageKey.launching_update_now_label);
            launching_update_later_label = lookupText(LanguageKey.launching_update_later_label);

            launching_blocked_user_title = lookupText(LanguageKey.launching_blocked_user_title);
            launching_service_closed_title = lookupText(LanguageKey.launching_service_closed_title);

            server_push_kickout_message = lookupText(LanguageKey.server_push_kickout_message);

            android_launching_market_app_not_exist_message = lookupText(LanguageKey.android_launching_market_app_not_exist_message);
        }

        /**
         * Presence is checked with containsKey, so a key that exists with a JSON null value yields
         * null rather than the "-" placeholder.
         */
        private String lookupText(LanguageKey key) {
            String text;
            String keyName = key.getKey();

            if (texts != null && texts.containsKey(keyName)) {
                text = texts.get(keyName);
            } else {
                text = PARSING_ERROR_STRING;
                Log.w("DisplayLanguage", "not contains text : " + keyName);
            }

            return text;
        }

        // common
        public final String common_ok_button;
        public final String common_cancel_button;
        public final String common_close_button;
        public final String common_positive_button;
        public final String common_negative_button;
        public final String common_show_detail_button;
        public final String common_show_detail_message;
        public final String common_error_label;
        public final String common_notice_title;

        // ban
        public final String ban_title;
        public final String ban_detailpage_title;
        public final String ban_detailpage_cs_guide_message;
        public final String ban_user_message;
        public final String ban_description_label;
        public final String ban_user_id_label;
        public final String ban_reason_label;
        public final String ban_date_label;
        public final String ban_cs_label;
        public final String ban_permanent_label;

        // launching
        public final String launching_maintenance_title;
        public final String launching_maintenance_message;
        public final String launching_update_required_title;
        public final String launching_update_recommended_title;
        public final String launching_update_now_label;
        public final String launching_update_later_label;
        public final String launching_blocked_user_title;
        public final String launching_service_closed_title;

        // server push
        public final String server_push_kickout_message;

        // market error
        public final String android_launching_market_app_not_exist_message;
    }

    /**
     * Outer map keys are language codes such as "en". Inner maps go from string key to text.
     * displayStrings caches a copy of the default language's inner map.
     */
    public class ResourceStringTable {
        Map<String, Map<String, String>> languageTables;
        Map<String, String> displayStrings;

        public ResourceStringTable(Activity activity) {
            String packageName = activity.getApplicationContext().getPackageName();
            Resources resources = activity.getResources();
            // When no such resource exists, getIdentifier returns 0 and openRawResource throws
            // Resources.NotFoundException, which is handled below.
            int resId = resources.getIdentifier(GAMEBASE_DISPLAY_LANGUAGE_FILE_NAME, GAMEBASE_RAW_DIR_NAME, packageName);

            InputStream inputStream = null;
            InputStreamReader inReader = null;
            Reader reader = null;

            try {
                inputStream = resources.openRawResource(resId);
                inReader = new InputStreamReader(inputStream);
                reader = new BufferedReader(inReader);

                // This reads the enclosing instance's gson, so the DisplayLanguage constructor
                // must create it before building this table.
                languageTables = gson.fromJson(reader,
                        new TypeToken<Map<String, Map<String, String>>>() {
                        }.getType());
            } catch (Resources.NotFoundException e) {
                Logger.e(TAG, "file not found - " + GAMEBASE_DISPLAY_LANGUAGE_FILE_NAME);
            } catch (JsonSyntaxException e) {
                Logger.e(TAG, "Json Syntax exception - " + GAMEBASE_DISPLAY_LANGUAGE_FILE_NAME);
            } catch (Exception e) {
                Logger.e(TAG, e.toString());
            } finally {
                // Wrappers are closed outermost first. Closing the BufferedReader already closes
                // the streams it wraps, so the later closes only matter if an earlier wrapper was
                // never created.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        Logger.e(TAG, "Exception occured while closing Reader");
                    }
                }
                if (inReader != null) {
                    try {
                        inReader.close();
                    } catch (IOException e) {
                        Logger.e(TAG, "Exception occured while closing InputStreamReader");
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Logger.e(TAG, "Exception occured while closing InputStream");
                    }
                }
            }
        }

        /**
         * The "en" table is preferred. If it is absent, the first entry from the parsed map's
         * iterator becomes the base that every language is overlaid on.
         */
        private void loadDefaultStrings() {
            Map<String, String> defaultLanguageTable = languageTables.get(DEFAULT_DISPLAY_LANGUAGE_CODE);
            if (defaultLanguageTable == null) {
                Map.Entry<String, Map<String, String>> entry = languageTables.entrySet().iterator().next();
                defaultLanguageTable = entry.getValue();
            }

            this.displayStrings = new HashMap<String, String>(defaultLanguageTable);
        }

        /**
         * Missing translations fall back per key. For example, if "en" has common_ok_button and
         * common_cancel_button but "ko" has only common_ok_button, the "ko" set takes the OK text
         * from "ko" and the cancel text from "en". Keys in neither table become "-".
         */
        public LanguageSet createLanguageSet(String code) {
            if (languageTables == null) {
                Log.e(TAG, "Display Language Object was not created. Language Setting is failed.");
                return new LanguageSet(null);
            }
            // The default table is copied only on the first call and then reused for every later
            // language.
            if (displayStrings == null) {
                loadDefaultStrings();
            }

            // This class reaches here only after hasLanguage(code) returned true, so the lookup
            // finds a table. The default copy is duplicated so that overlaying never alters the
            // cached displayStrings.
            Map<String, String> currentLanguageTable = languageTables.get(code);
            Map<String, String> textSet = new HashMap<String, String>(displayStrings);

            // 기본 언어의 텍스트 데이터의 복사본에 대하여, 선택한 locale의 데이터로 덮어씁니다.
            textSet.putAll(currentLanguageTable);  // key / value

            LanguageSet languageSet = new LanguageSet(textSet);

            return languageSet;
        }

        public boolean hasLanguage(String code) {
            if (languageTables == null) {
                return false;
            }

            return languageTables.containsKey(code);
        }

    }


    //----------------------------------------------------------------------------------------------------

    private DisplayLanguage(Activity activity, String configurationLanguageCode) {
        Logger.d(TAG, "DisplayLanguage - Create Instance.");

        // The constructor is the only place instance is set. Setting it here is what makes the
        // null check in initialize skip any later construction.
        instance = this;

        // This must come before initFromJson because the ResourceStringTable constructor parses
        // with this gson.
        gson = new GsonBuilder().setPrettyPrinting().create();
        initFromJson(activity);
        setConfigurationLanguageCode(configurationLanguageCode);

        // Selection starts from "en", not from the configuration code, which is only stored.
        // Device and default fallbacks apply only if "en" is absent.
        setLanguage(DEFAULT_DISPLAY_LANGUAGE_CODE);
    }

    private LanguageSet getEmptyLanguageSet() {
        return new LanguageSet(null);
    }

    /**
     * This returns null, after logging an error, until initialize has run. The synchronization
     * covers only this read, not initialize.
     */
    public static synchronized DisplayLanguage getInstance() {
        if (instance == null) {
            Logger.e(TAG, "DisplayLanguage.getInstance() is null. Please initialize first.");
        }
        return instance;
    }

    /**
     * Before initialize this returns null. If every language attempt failed, an all-"-" set is
     * created and cached here, and the next successful trySetLanguage replaces it.
     */
    public static LanguageSet getLanguageSet() {

        if (instance == null) {
            Logger.e(TAG, "DisplayLanguage is not initialized.");
            return null;
        }

        if (languageSet == null) {
            Logger.e(TAG, "DisplayLanguage is not initialized.");
            languageSet = instance.getEmptyLanguageSet();
        }

        return languageSet;
    }

    private void initFromJson(Activity activity) {
        displayStringTable = new ResourceStringTable(activity);
    }

    /**
     * Only the first call has any effect, so later calls with another activity or configuration
     * code are ignored.
     */
    public static void initialize(Activity activity, String configurationLanguageCode) {
        Logger.d(TAG, "initialize.");

        if (instance == null) {
            new DisplayLanguage(activity, configurationLanguageCode);
        }
    }

    /**
     * Codes are tried in order: requested, device, then "en". For example, a requested "xx"
     * missing from the JSON with a device code "ko" present selects "ko". If all three are
     * missing, the previous language set and code stay as they were, and only an error is logged.
     */
    private void setLanguage(String code) {
        if (!trySetLanguage(code)) {   // 디바이스 설정 값으로
            Logger.w(TAG, "try device language code : " + getDeviceLanguageCode());

            if (!trySetLanguage(getDeviceLanguageCode())) {   // 디폴트 값으로
                Logger.w(TAG, "try default language code : " + DEFAULT_DISPLAY_LANGUAGE_CODE);

                if (!trySetLanguage(DEFAULT_DISPLAY_LANGUAGE_CODE)) {
                    Logger.e(TAG, "trySet DEFAULT_DISPLAY_LANGUAGE_CODE failed : " + DEFAULT_DISPLAY_LANGUAGE_CODE);
                }
            }
        }
        return;
    }

    /**
     * This returns false for null, for an unparsed table, or for a code absent from the JSON.
     * Otherwise it returns true, after switching the language only if the code differs from the
     * current one.
     */
    private boolean trySetLanguage(String newCode) {
        Logger.d(TAG, "trySetLanguage " +newCode);

        if (newCode == null) {
            return false;
        }
        if (displayStringTable == null || !displayStringTable.hasLanguage(newCode) ) {
            Logger.d(TAG, "trySet languageCode failed : " + newCode);
            return false;
        }

        // Asking again for the current language returns true without rebuilding the set, so the
        // existing LanguageSet object is kept.
        if (displayLanguageCode != null && displayLanguageCode.equals(newCode) ) {
            return true;
        }

        String oldCode = displayLanguageCode;

        // 언어 설정값 변경
        Log.d(TAG, String.format("setLanguage : %s to %s", oldCode, newCode));
        this.displayLanguageCode = newCode;

        // This swaps the shared static set. Callers that saved the old LanguageSet keep the old
        // strings, and only fresh getLanguageSet calls see the new language.
        languageSet = displayStringTable.createLanguageSet(newCode);

        return true;
    }

    
    // DisplayLanguage 의 get/set 메소드 
 
    public String getConfigurationLanguageCode() {
        return configurationLanguageCode;
    }

    public String getConsoleLanguageCode() {
        return consoleLanguageCode;
    }

    /**
     * The code is fetched from DeviceInfo once and cached. A null or empty value, whether cached
     * or set through setDeviceLanguageCode, causes a fresh fetch on the next call.
     */
    public String getDeviceLanguageCode() {
        if (TextUtils.isEmpty(deviceLanguageCode)) {
            deviceLanguageCode = DeviceInfo.getLanguageCode();
        }
        
        Logger.v(TAG, "DeviceLanguage code: " + deviceLanguageCode);
        return deviceLanguageCode;
    }

    public String getDisplayLanguageCode() {
        return displayLanguageCode;
    }

    public void setConfigurationLanguageCode(String configurationLanguageCode) {
        this.configurationLanguageCode = configurationLanguageCode;
    }

    public void setConsoleLanguageCode(String consoleLanguageCode) {
        this.consoleLanguageCode = consoleLanguageCode;
    }

    /**
     * This overrides the code used as the second fallback in setLanguage. Passing an empty string
     * makes getDeviceLanguageCode ask DeviceInfo again.
     */
    public void setDeviceLanguageCode(String deviceLanguageCode) {
        this.deviceLanguageCode = deviceLanguageCode;
    }

    /**
     * The value goes through the full fallback chain. getDisplayLanguageCode may therefore
     * afterwards return the device code or "en" instead of the argument, or the unchanged old
     * code.
     */
    public void setDisplayLanguageCode(String displayLanguageCode) {
        setLanguage(displayLanguageCode);
    }
}
