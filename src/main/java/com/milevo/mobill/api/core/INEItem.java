package com.milevo.mobill.api.core;

import java.io.Serializable;

/**
 * An item to buy. Serializable, because it travels to IAPActivity as an intent extra.
 */
public interface INEItem extends Serializable {

    long getItemId();

    String getCurrency();

    float getPrice();
}
