/*
 * Collects one inventory query's results in two maps keyed by sku; only IabHelper's package can
 * create and fill it. LinkedHashMap keeps insertion order, and a later entry with a known sku
 * replaces the earlier one in its old position.
 */
package com.milevo.mobill.api.google.service;

import com.milevo.mobill.api.google.model.Purchase;
import com.milevo.mobill.api.google.model.SkuDetails;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Owned purchases and product details from one inventory query.
 */
public class Inventory {

    private final Map<String, SkuDetails> skuMap = new LinkedHashMap<String, SkuDetails>();

    private final Map<String, Purchase> purchaseMap = new LinkedHashMap<String, Purchase>();

    Inventory() {
    }

    /**
     * Null for an sku without details.
     */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public boolean hasDetails(String sku) {
        return skuMap.containsKey(sku);
    }

    /**
     * Returns a fresh copy, so changing the list leaves the inventory untouched.
     */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchaseMap.values());
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
