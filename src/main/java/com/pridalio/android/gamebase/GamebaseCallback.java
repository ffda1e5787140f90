/*
 * A one-method callback that reports an operation's outcome only through a GamebaseException
 * argument.
 */
package com.pridalio.android.gamebase;

import com.pridalio.android.gamebase.base.GamebaseException;

public interface GamebaseCallback {
    void onCallback(GamebaseException exception);
}
