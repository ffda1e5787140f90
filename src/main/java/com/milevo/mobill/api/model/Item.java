/*
 * An immutable item to buy: id, currency and price are set once in the constructor, exposed
 * through INEItem, and printed by toString for logs.
 */
package com.milevo.mobill.api.model;

import com.milevo.mobill.api.core.INEItem;

/**
 * An item to buy, made by NEIAP.createItem.
 */
public class Item implements INEItem {

    /**
     * The version Java serialization checks for this class; change it only when a field change
     * breaks older serialized forms.
     */
    private static final long serialVersionUID = 1L;

    private final long itemId;

    private final String currency;

    /**
     * A float price, so a value like 0.1 is kept only approximately.
     */
    private final float price;

    public Item(long itemId, String currency, float price) {
        this.itemId = itemId;
        this.currency = currency;
        this.price = price;
    }

    @Override
    public long getItemId() {
        return itemId;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public float getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "Item{itemId=" + itemId + ", currency=" + currency + ", price=" + price + "}";
    }
}
