package com.pridalio.android.gamebase.auth.transfer.data;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * The server's error data for a refused transfer-account login: the account and how many wrong
 * passwords it has had in a row.
 */
public final class TransferAccountFailInfo extends ValueObject {
    public String appId;
    public String id;
    public int failCount;
}
