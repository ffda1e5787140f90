package com.milevo.mobill.api.core;

/**
 * Manifest entries read at initialize: the INTERNET permission and the meta-data keys, whose
 * names contain "com.pridalio.iap". The app id and the market are required.
 */
enum InAppConfigurationType {
    PERMISSION_INTERNET(Category.PERMISSION, "android.permission.INTERNET", true),
    MOBILL_CONFIG_APP_ID(Category.INAPP_CONFIGRATION, "com.pridalio.iap.appId", true),
    MOBILL_CONFIG_MARKET(Category.INAPP_CONFIGRATION, "com.pridalio.iap.market", true),
    MOBILL_CONFIG_SERVER(Category.INAPP_CONFIGRATION, "com.pridalio.iap.server", false),
    MOBILL_CONFIG_LOG_VISIBLE(Category.INAPP_CONFIGRATION, "com.pridalio.iap.log", false),
    MOBILL_CONFIG_USER_CHANNEL(Category.INAPP_CONFIGRATION, "com.pridalio.iap.userChannel", false);

    enum Category {
        PERMISSION,
        INAPP_CONFIGRATION
    }

    private final Category type;

    private final String name;

    private final boolean required;

    InAppConfigurationType(Category type, String name, boolean required) {
        this.type = type;
        this.name = name;
        this.required = required;
    }

    Category getType() {
        return type;
    }

    String getName() {
        return name;
    }

    boolean isRequired() {
        return required;
    }
}
