/*
 * Opens a Facebook page from Unity's current activity. It picks a deep-link form from the
 * installed app's versionCode, and if anything on that path throws, it opens the plain https page
 * instead.
 */
package com.cynenia.prplugin;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PRUtilities {

    public static void OpenFacebook(String facebookID) {
        String uri = "https://www.facebook.com/examplegamepage";
        try {
            PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo("com.facebook.katana", 0);
            if (info.versionCode >= 3002850) {
                String url = "fb://facewebmodal/f?href=" + uri;
                Uri fbUri = Uri.parse(url);
                UnityPlayer.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, fbUri));
                Log.d("[facebook]", "facebook url: " + url);
            } else {
                String url = "fb://page/" + facebookID;
                Uri fbUri = Uri.parse(url);
                UnityPlayer.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, fbUri));
                Log.d("[facebook]", "facebook url: " + url);
            }


        } catch (Exception ex) {
            // getPackageInfo throws when the package is not installed, and a failing startActivity
            // above also lands here. The https address is then handed to any activity that views
            // it, such as a browser.
            UnityPlayer.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            Log.d("[facebook]", "facebook url: " + uri);
        }
    }

}
