package com.milevo.mobill.api.model;

/**
 * State of a purchase log row.
 */
public enum PurchaseStatus {
    PURCHASED,
    CONSUMED
}
