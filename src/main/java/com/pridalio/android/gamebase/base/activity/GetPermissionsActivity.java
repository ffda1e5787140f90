/*
 * Asks the user at runtime for the permissions in the "permissions" string-list extra, then
 * reports one outcome to PermissionHelper.onRequestFinished and closes. onCreate starts the
 * request with code 10, onRequestPermissionsResult turns the grants into SUCCESS or FAIL, and
 * requestFinish reports the result and finishes. The finished flag lets onDestroy report DESTROY
 * only when the activity ends without a result.
 */
package com.pridalio.android.gamebase.base.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.pridalio.android.gamebase.base.PermissionHelper;
import com.pridalio.android.gamebase.base.R;
import com.pridalio.android.gamebase.base.log.Logger;

import java.util.ArrayList;

public class GetPermissionsActivity extends Activity {
    private boolean finished = false;

    /**
     * Sets finished before finish() so that the onDestroy that follows does not report a second
     * result.
     */
    private void requestFinish(PermissionHelper.PermissionResult result) {
        Logger.d("GetPermissionsActivity", "requestFinish(" + result.toString() + ")");
        PermissionHelper.onRequestFinished(result);
        finished = true;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d("GetPermissionsActivity", "GetPermissionsActivity.onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_get_permissions);

        // Below Android 6.0, permissions are granted at install, so the request counts as SUCCESS
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permList;
            try {
                // A missing extra leaves permList null; the exception this causes is caught below
                // and reported as FAIL.
                permList = getIntent().getStringArrayListExtra("permissions");
                String[] permArray = permList.toArray(new String[permList.size()]);

                // Request code 10 must match the case in onRequestPermissionsResult, or the result
                // falls through the switch and nothing is reported.
                requestPermissions(permArray, 10);
            } catch (Exception ex) {
                Logger.w("GetPermissionsActivity", "Exception : " + ex.getMessage());
                requestFinish(PermissionHelper.PermissionResult.FAIL);
            }
        } else {
            Logger.d("GetPermissionsActivity", "Can't request runtime permissions under OS 6.0.");
            requestFinish(PermissionHelper.PermissionResult.SUCCESS);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // if activity is destroyed before finishing
        if (!finished)
            PermissionHelper.onRequestFinished(PermissionHelper.PermissionResult.DESTROY);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Logger.d("GetPermissionsActivity", "onRequestPermissionsResult(" + requestCode + ", " + permissions.toString() + ", " + grantResults.toString() + ")");
        switch (requestCode) {
            case 10: {
                // A single denied permission makes the whole request FAIL, and so does an
                // interrupted request, which delivers no results.
                if (grantResults.length == 0) {
                    requestFinish(PermissionHelper.PermissionResult.FAIL);
                    return;
                }
                // Grants {GRANTED, DENIED} stop at the second entry with FAIL; only an array that
                // is all GRANTED reaches SUCCESS.
                for (int permissionNum : grantResults) {
                    if (permissionNum != PackageManager.PERMISSION_GRANTED) {
                        Logger.d("GetPermissionsActivity", "permissionNum : " + permissionNum);
                        requestFinish(PermissionHelper.PermissionResult.FAIL);
                        return;
                    }
                }
                requestFinish(PermissionHelper.PermissionResult.SUCCESS);
            }
            break;
        }
    }
}
