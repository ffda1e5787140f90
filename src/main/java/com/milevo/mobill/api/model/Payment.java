/*
 * A mutable bean for one purchase. Its fields are filled through setters as the purchase moves on,
 * and only some of them have getters. appId, itemId, status and marketAppId can be set but not
 * read back. They leave the object only through toString, which writes all fields as Gson JSON.
 */
package com.milevo.mobill.api.model;

import com.google.gson.Gson;

/**
 * One purchase as it goes through reservation, store purchase and verification.
 */
public class Payment {

    /**
     * Gson writes a status by its constant name, so renaming a constant changes the JSON that is
     * sent and read back.
     */
    public enum PaymentStatus {
        RESERVED,
        PURCHASED,
        VERIFIED_SIGNATURE,
        CONSUMED,
        VERIFIED_RECEIPT
    }

    /**
     * Set only in the constructor and never read here except by the Gson output of toString.
     */
    private long appId;

    private String itemId;

    private PaymentStatus status;

    private String paymentSeq;

    private String marketItemId;

    private String marketAppId;

    private String currency;

    /**
     * Stored as a float, so decimal prices are approximate, for example 0.99 is not exact.
     */
    private float price;

    public Payment(long appId) {
        this.appId = appId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setStatus(PaymentStatus status) {
        this.status = status;
    }

    public String getPaymentSeq() {
        return paymentSeq;
    }

    public void setPaymentSeq(String paymentSeq) {
        this.paymentSeq = paymentSeq;
    }

    public String getMarketItemId() {
        return marketItemId;
    }

    public void setMarketItemId(String marketItemId) {
        this.marketItemId = marketItemId;
    }

    public void setMarketAppId(String marketAppId) {
        this.marketAppId = marketAppId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    /**
     * The Gson JSON of this payment; Gson reads it back.
     */
    @Override
    public String toString() {
        // A new Gson is made on each call. Fields that are null, such as an unset marketItemId,
        // are left out of the JSON by Gson's default settings.
        return new Gson().toJson(this);
    }
}
