/*
 * Delivers a typed result; LaunchingManager passes null data with an exception on failure.
 */
package com.pridalio.android.gamebase;

import com.pridalio.android.gamebase.base.GamebaseException;

public interface GamebaseDataCallback<T> {
    void onCallback(T data, GamebaseException exception);
}
