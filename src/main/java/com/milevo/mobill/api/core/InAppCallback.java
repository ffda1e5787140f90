package com.milevo.mobill.api.core;

import com.milevo.common.INEResult;

/**
 * Internal callback with typed data, used for IAP server answers.
 */
public interface InAppCallback<T> {

    void onCallback(INEResult result, T data);
}
