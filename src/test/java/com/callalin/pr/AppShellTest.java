/*
 * Boots the app under Robolectric and checks that the manifest's application starts and hands
 * itself to NPAccount, and that PRMainActivity forwards its lifecycle callbacks to NPAccount in
 * order. Other checks cover the link PRUtilities.OpenFacebook picks by the installed app's version
 * code, the device facts and disk room SmartDLClient reports, and how UnityPlayer's soft-input
 * state changes once the main looper has run.
 */
package com.callalin.pr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.callalin.prapp.MultiDexFabricApplication;
import com.cynenia.prplugin.PRUtilities;
import com.nhn.smartdl.SmartDLClient;
import com.unity3d.player.UnityPlayer;

import io.fabric.unity.android.FabricApplication;
import kr.co.nexon.npaccount.NPAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    @Test
    public void appStartsAndForwardsToNPAccount() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MultiDexFabricApplication);
        assertTrue(FabricApplication.started);
        assertSame(RuntimeEnvironment.getApplication(), NPAccount.application);
        // NPAccount.calls is shared static state, so it is cleared before the activity is built
        // and the order checks below see only this activity's calls.
        NPAccount.calls.clear();
        ActivityController<PRMainActivity> controller = Robolectric.buildActivity(PRMainActivity.class).setup();
        PRMainActivity activity = controller.get();
        assertSame(activity, UnityPlayer.currentActivity);
        controller.newIntent(new Intent("again"));
        activity.onRequestPermissionsResult(7, new String[] {"p"}, new int[] {0});
        Intent request = new Intent("pick");
        activity.startActivityForResult(request, 5);
        // receiveResult delivers the result as the system would, which must reach NPAccount as
        // onActivityResult with request code 5 and RESULT_OK.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        activity.onBackPressed();
        // The back press must leave the activity running.
        assertFalse(activity.isFinishing());
        activity.LogDebug("tag", "message");
        assertEquals("message", ShadowLog.getLogsForTag("tag").get(0).msg);
        // The first four recorded calls must come in exactly this order: create, new intent,
        // permission result with request code 7, then the activity result.
        assertEquals(Arrays.asList("onActivityCreated", "onNewIntent", "onRequestPermissionsResult 7"),
                NPAccount.calls.subList(0, 3));
        assertEquals("onActivityResult 5 " + Activity.RESULT_OK, NPAccount.calls.get(3));
    }

    @Test
    public void openFacebookPicksTheLinkByAppVersion() {
        PRMainActivity activity = Robolectric.buildActivity(PRMainActivity.class).setup().get();
        PRUtilities.OpenFacebook("123");
        assertEquals("https://www.facebook.com/examplegamepage",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        // With the package installed at version 3002849 the page URI is chosen; reinstalling the
        // same PackageInfo at 3002850 switches to the facewebmodal link, so the switch lies
        // between these two codes.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.facebook.katana";
        info.versionCode = 3002849;
        shadowOf(activity.getPackageManager()).installPackage(info);
        PRUtilities.OpenFacebook("123");
        assertEquals("fb://page/123", shadowOf(activity).getNextStartedActivity().getData().toString());

        info.versionCode = 3002850;
        shadowOf(activity.getPackageManager()).installPackage(info);
        PRUtilities.OpenFacebook("123");
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/examplegamepage",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void deviceFacts() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        assertEquals(java.util.Locale.getDefault().getCountry(), SmartDLClient.getCountryCode(context));
        assertEquals(java.util.Locale.getDefault().getLanguage(), SmartDLClient.getLanguage());
        assertTrue(SmartDLClient.getOsVersion().length() > 0);
        assertTrue(SmartDLClient.getLocale().length() > 0);
        assertEquals("ZZ", SmartDLClient.getMobileCountry(context));
        assertEquals("", SmartDLClient.getMobileCarrier(context));
        String dir = context.getFilesDir().getAbsolutePath();
        long space = SmartDLClient.getAvailableSpace(dir);
        // canDownloadToDisk accepts a size one below the available space and refuses a size equal
        // to it, so the comparison is strictly less-than.
        assertTrue(SmartDLClient.canDownloadToDisk(dir, space - 1));
        assertFalse(SmartDLClient.canDownloadToDisk(dir, space));
    }

    @Test
    public void softKeyboardTaskUpdatesTheInputString() {
        PRMainActivity activity = Robolectric.buildActivity(PRMainActivity.class).setup().get();
        UnityPlayer player = activity.getUnityPlayer();
        player.reportSoftInput("hello", 0, false);
        // The soft-input report takes effect only after the main looper idles, so the string is
        // checked after idle().
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", player.getInputString());
        assertFalse(player.isSoftInputClosed());
        // A report with true as its last argument discards its text: the string becomes empty and
        // the input counts as closed.
        player.reportSoftInput("ignored", 1, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", player.getInputString());
        assertTrue(player.isSoftInputClosed());
    }
}
