package com.pridalio.android.gamebase.base;

import com.pridalio.android.gamebase.base.log.Logger;

/**
 * Receives the single result of the runtime-permission screen (GetPermissionsActivity).
 */
public class PermissionHelper {
    public enum PermissionResult {
        SUCCESS, FAIL, DESTROY
    }

    private static PermissionResult lastResult;

    public static void onRequestFinished(PermissionResult result) {
        Logger.d("PermissionHelper", "onRequestFinished(" + result + ")");
        lastResult = result;
    }

    /**
     * The result of the latest request, or null before any.
     */
    public static PermissionResult getLastResult() {
        return lastResult;
    }
}
