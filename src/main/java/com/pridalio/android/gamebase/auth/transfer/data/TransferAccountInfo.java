/*
 * Holds a parsed transfer-account result: how it was issued, the account id and password, and its
 * expiry conditions, with public fields that ValueObject.fromJson fills from the reply.
 */
package com.pridalio.android.gamebase.auth.transfer.data;

import com.pridalio.android.gamebase.base.ValueObject;

public final class TransferAccountInfo extends ValueObject {
    private static final String TAG = TransferAccountInfo.class.getSimpleName();

    public String issuedType;
    public Account account;
    public Condition condition;

    public final class Account {
        public String id;
        public String password;
    }

    public final class Condition {
        public String expirationType;
        public long expirationDate;
        public String transferAccountType;
    }
}
