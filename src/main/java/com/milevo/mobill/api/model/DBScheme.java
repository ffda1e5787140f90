package com.milevo.mobill.api.model;

/**
 * Database names. Purchase log columns: name() is the column, getType() its SQL type; tablename's
 * getName() is the table. Active search entries: getName() is the table or column.
 */
public enum DBScheme {
    tablename("purchase_log", "TABLE"),
    primarykey("primarykey", "INTEGER"),
    paymentseq("paymentseq", "TEXT"),
    receipt("receipt", "TEXT"),
    signature("signature", "TEXT"),
    marketitemid("marketitemid", "TEXT"),
    useridentifier("useridentifier", "TEXT"),
    markettype("markettype", "TEXT"),
    status("status", "TEXT"),
    purchasetime("purchasetime", "INTEGER"),

    table_activeSearchUnconsume("active_search_unconsume", "TABLE"),
    activeSearchUnconsume_appId("appid", "INTEGER"),
    activeSearchUnconsume_userId("userid", "TEXT"),
    activeSearchUnconsume_activeYn("activeyn", "TEXT");

    private final String name;

    private final String type;

    DBScheme(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
