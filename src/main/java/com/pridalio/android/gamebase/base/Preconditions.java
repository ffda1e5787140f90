/*
 * Argument checks that throw at once instead of failing later.
 */
package com.pridalio.android.gamebase.base;

import android.app.Application;
import android.content.Context;

public final class Preconditions {
    private Preconditions() {
    }

    /**
     * Returns the value so a check can be used inline in an assignment; a null gives the message
     * "<name> is null.".
     */
    public static <T> T checkNotNull(T value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " is null.");
        }
        return value;
    }

    /**
     * Checks that the context is given; with requireApplication, also that it is the Application.
     */
    public static void checkContext(Context context, boolean requireApplication) {
        checkNotNull(context, "context");
        // The null check runs first, so a null context throws NullPointerException even when
        // requireApplication is false.
        if (requireApplication && !(context instanceof Application)) {
            throw new IllegalStateException("The context is not the Application.");
        }
    }
}
