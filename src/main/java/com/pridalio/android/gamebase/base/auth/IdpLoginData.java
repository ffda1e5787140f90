package com.pridalio.android.gamebase.base.auth;

/**
 * The id and password a transfer-account login signs in with.
 */
public final class IdpLoginData {
    private final String accountId;
    private final String accountPassword;

    public IdpLoginData(String accountId, String accountPassword) {
        this.accountId = accountId;
        this.accountPassword = accountPassword;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountPassword() {
        return accountPassword;
    }
}
