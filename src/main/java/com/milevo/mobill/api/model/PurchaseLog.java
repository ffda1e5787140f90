/*
 * One purchase log row, built either for a new store purchase or from a stored row. The new-row
 * constructor takes the market from InAppConfigurationManager at creation time and leaves
 * primaryKey at 0. The read constructor takes the key and the market name from the row. All fields
 * except primaryKey are final, so a status change needs a new PurchaseLog.
 */
package com.milevo.mobill.api.model;

import com.milevo.mobill.api.core.InAppConfigurationManager;
import com.milevo.mobill.api.core.InAppMarket;

/**
 * A purchase log row: a store purchase that is not yet fully verified.
 */
public class PurchaseLog {

    /**
     * Stays 0 for a row created in code; only the database constructor sets the real key.
     */
    private int primaryKey;

    private final String paymentSeq;

    private final String receipt;

    private final String signature;

    private final InAppMarket market;

    private final String marketItemId;

    private final UserSession userSession;

    private final PurchaseStatus status;

    private final long purchaseTime;

    /**
     * A new row for the configured market.
     */
    public PurchaseLog(String paymentSeq, String marketItemId, UserSession userSession, String receipt, String signature,
            PurchaseStatus status, long purchaseTime) {
        // The market is not a parameter here; it is the market configured when this object is
        // built.
        this.paymentSeq = paymentSeq;
        this.marketItemId = marketItemId;
        this.userSession = userSession;
        this.receipt = receipt;
        this.signature = signature;
        this.status = status;
        this.purchaseTime = purchaseTime;
        this.market = InAppConfigurationManager.getInstance().getMarket();
    }

    /**
     * A row read from the database.
     */
    public PurchaseLog(int primaryKey, String paymentSeq, String receipt, String signature, String market, String marketItemId,
            UserSession userSession, PurchaseStatus status, Long purchaseTime) {
        // The database constructor has these preconditions. market must match an InAppMarket
        // constant name exactly, or InAppMarket.valueOf throws IllegalArgumentException.
        // purchaseTime must be non-null, because it is unboxed into a long.
        this.primaryKey = primaryKey;
        this.paymentSeq = paymentSeq;
        this.receipt = receipt;
        this.signature = signature;
        // The market name is read back as it was stored, for example "LOCAL" gives
        // InAppMarket.LOCAL.
        this.market = InAppMarket.valueOf(market);
        this.marketItemId = marketItemId;
        this.userSession = userSession;
        this.status = status;
        this.purchaseTime = purchaseTime;
    }

    public int getPrimaryKey() {
        return primaryKey;
    }

    public String getPaymentSeq() {
        return paymentSeq;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getSignature() {
        return signature;
    }

    public InAppMarket getMarket() {
        return market;
    }

    public String getMarketItemId() {
        return marketItemId;
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public PurchaseStatus getStatus() {
        return status;
    }

    /**
     * Gives the enum name, for example "PURCHASED" or "CONSUMED", which InAppMarket-style valueOf
     * parsing can read back. status must not be null.
     */
    public String getStatusString() {
        return status.name();
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /**
     * The two checks exclude each other, since PurchaseStatus has only PURCHASED and CONSUMED.
     */
    public boolean isPurchased() {
        return status == PurchaseStatus.PURCHASED;
    }

    public boolean isConsumed() {
        return status == PurchaseStatus.CONSUMED;
    }

    @Override
    public String toString() {
        // receipt and signature are left out of this string, while every other field is included.
        return "PurchaseLog{primaryKey=" + primaryKey + ", paymentSeq=" + paymentSeq + ", marketItemId=" + marketItemId
                + ", market=" + market + ", userSession=" + userSession + ", status=" + status + ", purchaseTime="
                + purchaseTime + "}";
    }
}
