// Stand-in for the account SDK's entry class: it records the hooks the app forwards and talks to
// nothing (sign-in itself is an outside service, called from Unity's scripts).
package kr.co.nexon.npaccount;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class NPAccount {
    private static NPAccount instance;
    public static Application application;
    /** Each forwarded hook, in order, for whoever wants to see them. */
    public static final List<String> calls = new ArrayList<>();

    public static synchronized NPAccount getInstance(Activity activity) {
        if (instance == null) {
            instance = new NPAccount();
        }
        return instance;
    }

    public static void onApplicationCreated(Application app) {
        application = app;
        calls.add("onApplicationCreated");
    }

    public static void onApplicationAttachBaseContext(Application app) {
        calls.add("onApplicationAttachBaseContext");
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        calls.add("onActivityCreated");
    }

    public void onNewIntent(Intent intent) {
        calls.add("onNewIntent");
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        calls.add("onRequestPermissionsResult " + requestCode);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        calls.add("onActivityResult " + requestCode + " " + resultCode);
    }
}
