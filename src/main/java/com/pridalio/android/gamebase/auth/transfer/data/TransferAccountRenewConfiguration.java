/*
 * Immutable renewal settings that can only be built by the three factories. Each factory fixes a
 * mode and target pair that agrees with the values it carries. RenewTransferAccountRequest-style
 * callers read all four through the getters.
 */
package com.pridalio.android.gamebase.auth.transfer.data;

/**
 * How a transfer account is renewed: MANUAL with the given password (and id), or AUTO with
 * values the server makes (no id and password here).
 */
public final class TransferAccountRenewConfiguration {
    private final RenewalModeType renewalModeType;
    private final RenewalTargetType renewalTargetType;
    private final String accountId;
    private final String accountPassword;

    /**
     * With the constructor private, no instance can pair AUTO with an id or password.
     */
    private TransferAccountRenewConfiguration(RenewalModeType renewalModeType, RenewalTargetType renewalTargetType,
            String accountId, String accountPassword) {
        this.renewalModeType = renewalModeType;
        this.renewalTargetType = renewalTargetType;
        this.accountId = accountId;
        this.accountPassword = accountPassword;
    }

    /**
     * Giving only a password sets the target to PASSWORD and leaves the account id null.
     */
    public static TransferAccountRenewConfiguration newManualRenewConfiguration(String accountPassword) {
        return new TransferAccountRenewConfiguration(RenewalModeType.MANUAL, RenewalTargetType.PASSWORD, null, accountPassword);
    }

    /**
     * Giving both values sets the target to ID_PASSWORD.
     */
    public static TransferAccountRenewConfiguration newManualRenewConfiguration(String accountId, String accountPassword) {
        return new TransferAccountRenewConfiguration(RenewalModeType.MANUAL, RenewalTargetType.ID_PASSWORD, accountId, accountPassword);
    }

    /**
     * The caller picks the target here, but the id and password are always null.
     */
    public static TransferAccountRenewConfiguration newAutoRenewConfiguration(RenewalTargetType renewalTargetType) {
        return new TransferAccountRenewConfiguration(RenewalModeType.AUTO, renewalTargetType, null, null);
    }

    public RenewalModeType getRenewalModeType() {
        return renewalModeType;
    }

    public RenewalTargetType getRenewalTargetType() {
        return renewalTargetType;
    }

    /**
     * Null for every configuration except the two-argument manual one.
     */
    public String getAccountId() {
        return accountId;
    }

    public String getAccountPassword() {
        return accountPassword;
    }
}
