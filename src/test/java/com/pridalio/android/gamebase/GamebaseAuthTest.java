/*
 * Robolectric tests that drive sign-in, logout, withdrawal, provider mappings, transfer accounts
 * and auth queries. Each call passes a scheme name and JSON to GamebaseTestSupport's async and
 * sync helpers, and the tests check the reply codes and data. setUp removes the stored device key
 * and gives the Google adapter a fresh random account, so each test starts with a new guest and a
 * Google account that no user owns yet. start() initializes and signs out any carried-over user,
 * while ok(), userOf() and refused() unpack replies and fail on an unexpected code. Order matters:
 * a mapping refused as owned elsewhere yields a forcing key, and a later forcible mapping must
 * send that key back.
 */
package com.pridalio.android.gamebase;

import static com.pridalio.android.gamebase.GamebaseTestSupport.async;
import static com.pridalio.android.gamebase.GamebaseTestSupport.code;
import static com.pridalio.android.gamebase.GamebaseTestSupport.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.pridalio.android.gamebase.auth.google.AuthGoogleAdapter;
import com.pridalio.android.gamebase.auth.transfer.data.TransferAccountRenewConfiguration;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.PreferencesUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;

import standin.platform.AuthHandlers;
import standin.platform.CoreHandlers;

/** Sign-in, mappings, transfer account and auth queries through the receiver. */
@RunWith(RobolectricTestRunner.class)
public class GamebaseAuthTest {
    /**
     * Provider account id given to AuthGoogleAdapter in setUp; authQueries checks the provider
     * user id and the profile id against it.
     */
    private String account;

    @Before
    public void setUp() throws Exception {
        GamebaseTestSupport.setUp();
        // Registers "google" as a known IdP so sign-in by that name is accepted; an unregistered
        // name such as "nosuch" gets code 10 in refusedSignIns.
        CoreHandlers.putIdP("google", "{\"scope\":\"email\"}");
        // A new device and a new provider account for each test.
        PreferencesUtil.remove("auth.deviceKey");
        account = "g-" + UUID.randomUUID();
        AuthGoogleAdapter.setAccount(account, "Player");
    }

    /**
     * Initializes with status popups on or off and requires code 0; if a user is still signed in
     * from before, it logs out so every test begins signed out.
     */
    private static void start(boolean popups) throws Exception {
        assertEquals(0, code(GamebaseTestSupport.initialize(popups)));
        if (!sync("getUserID", "").isEmpty()) {
            ok(async("logout", ""));
        }
    }

    /** The reply's data; fails on an error. */
    private static JSONObject ok(JSONObject reply) throws Exception {
        // The reply text is the assertion message, so a failure shows the error; optString yields
        // "" for a missing jsonData, and that case returns null, as with a logout reply.
        assertEquals(reply.toString(), 0, code(reply));
        String data = reply.optString("jsonData");
        return data.isEmpty() ? null : new JSONObject(data);
    }

    /**
     * Reads member.userId from a successful sign-in reply; ok() fails the test first if the
     * sign-in was refused.
     */
    private static String userOf(JSONObject reply) throws Exception {
        return ok(reply).getJSONObject("member").getString("userId");
    }

    private static String login(String provider) throws Exception {
        return userOf(async("login", "{\"providerName\":\"" + provider + "\"}"));
    }

    private static String credentials() throws Exception {
        // Google credential JSON with a newly issued access token, used by credential sign-in and
        // by mapping calls.
        return new JSONObject().put("providerName", "google").put("accessToken", AuthGoogleAdapter.issueToken()).toString();
    }

    /** Asserts the mapping is refused as mapped to another user; gives the forcing key. */
    private static String refused(JSONObject reply) throws Exception {
        // The error message holds text followed by a JSON object; parsing starts at the first '{',
        // and if there is none, substring(-1) throws.
        assertEquals(reply.toString(), 3301, code(reply));
        String message = reply.getJSONObject("error").getString("message");
        return new JSONObject(message.substring(message.indexOf('{'))).getString("forcingMappingKey");
    }

    /** Maps the provider account to a user of its own, then signs in as this device's guest. */
    private static String guestBesideOwnedAccount() throws Exception {
        // Signing in with Google first makes a user that owns the provider account; after logout,
        // the device's guest is a different user, so mapping Google onto it conflicts.
        login("google");
        ok(async("logout", ""));
        return login("guest");
    }

    @Test
    public void loginLogoutWithdraw() throws Exception {
        start(false);
        String user = login("google");
        assertEquals(user, sync("getUserID", ""));
        assertEquals("google", sync("getLastLoggedInProvider", ""));
        String token = sync("getAccessToken", "");

        // Signing in again through the last provider returns the same user but issues a new access
        // token.
        assertEquals(user, userOf(async("loginForLastLoggedInProvider", "")));
        assertNotEquals(token, sync("getAccessToken", ""));
        ok(async("logout", ""));
        assertEquals("", sync("getUserID", ""));
        // Once signed out, the same call returns code 2 instead of a user.
        assertEquals(2, code(async("loginForLastLoggedInProvider", "")));

        // Credential sign-in reaches the same user because the adapter's account is unchanged.
        assertEquals(user, userOf(async("loginWithCredentialInfo", credentials())));
        ok(async("logout", ""));
        // The guest sign-in with additionalInfo makes a user distinct from the Google one; a plain
        // guest sign-in then returns it, because the device key is kept.
        String guest = userOf(async("loginWithAdditionalInfo", "{\"providerName\":\"guest\",\"additionalInfo\":{\"a\":1}}"));
        assertNotEquals(user, guest);
        assertEquals(guest, login("guest"));

        // After withdrawal no user is signed in, and the next guest sign-in yields a new user id.
        ok(async("withdraw", ""));
        assertEquals("", sync("getUserID", ""));
        assertNotEquals(guest, login("guest"));
    }

    @Test
    public void authQueries() throws Exception {
        start(false);
        String user = login("google");
        assertEquals(account, sync("getAuthProviderUserID", "google"));
        assertTrue(sync("getAuthProviderAccessToken", "google").startsWith("ya."));
        JSONObject profile = new JSONObject(sync("getAuthProviderProfile", "google")).getJSONObject("information");
        assertEquals(account, profile.getString("id"));
        // The mapping list is a JSON array of provider names, and ban info is empty while the user
        // is not banned.
        assertEquals("[\"google\"]", sync("getAuthMappingList", ""));
        assertEquals("", sync("getBanInfo", ""));

        ok(async("logout", ""));
        // The ban is set while signed out; start(true) turns popups on so that the refused sign-in
        // shows an alert dialog.
        AuthHandlers.ban(user, "cheating");
        start(true);
        assertEquals(3201, code(async("login", "{\"providerName\":\"google\"}")));
        JSONObject ban = new JSONObject(sync("getBanInfo", ""));
        assertEquals(user, ban.getString("userId"));
        assertEquals("cheating", ban.getString("message"));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
    }

    @Test
    public void mappings() throws Exception {
        start(false);
        String guest = guestBesideOwnedAccount();
        // "Google" with a capital letter is accepted as the provider name here and in
        // removeMapping below.
        String key = refused(async("addMapping", "{\"providerName\":\"Google\"}"));
        // A forcing key that does not match the one given in the refusal gets code 3303.
        assertEquals(3303, code(async("addMappingForcibly", "{\"providerName\":\"google\",\"forcingMappingKey\":\"x\"}")));
        ok(async("addMappingForcibly", new JSONObject().put("providerName", "google").put("forcingMappingKey", key).toString()));
        assertEquals("[\"guest\",\"google\"]", sync("getAuthMappingList", ""));
        // Mapping Google again once it is already on this user gets 3302, and removing the guest
        // mapping the user signed in with gets 3402.
        assertEquals(3302, code(async("addMappingWithCredentialInfo", credentials())));
        assertEquals(3402, code(async("removeMapping", "{\"providerName\":\"guest\"}")));
        ok(async("removeMapping", "{\"providerName\":\"Google\"}"));
        assertEquals("[\"guest\"]", sync("getAuthMappingList", ""));

        ok(async("logout", ""));
        // The device key is kept, so the guest is the same user as in the first half.
        assertEquals(guest, guestBesideOwnedAccount());
        key = refused(async("addMappingWithCredentialInfo", credentials()));
        // A refused mapping leaves no Google token stored for this user.
        assertEquals("", sync("getAuthProviderAccessToken", "google"));
        // The credential variant of forcible mapping nests the credential JSON beside the forcing
        // key.
        ok(async("addMappingForciblyWithCredentialInfo", new JSONObject().put("forcingMappingKey", key)
                .put("credentialInfo", new JSONObject(credentials())).toString()));
        ok(async("removeMapping", "{\"providerName\":\"google\"}"));
    }

    @Test
    public void transferAccount() throws Exception {
        start(false);
        String owner = login("guest");
        // Querying before any account is issued gets 3501.
        assertEquals(3501, code(async("queryTransferAccount", "")));
        JSONObject issued = ok(async("issueTransferAccount", "")).getJSONObject("account");
        String id = issued.getString("id");
        assertEquals(id, ok(async("queryTransferAccount", "")).getJSONObject("account").getString("id"));

        // Manual renewal keeps the account id and sets the given password.
        JSONObject renewed = ok(async("renewTransferAccount",
                "{\"renewalModeType\":\"MANUAL\",\"renewalTargetType\":0,\"accountPassword\":\"new_pw!1\"}")).getJSONObject("account");
        assertEquals(id, renewed.getString("id"));
        assertEquals("new_pw!1", renewed.getString("password"));
        // A password containing a space gets code 3, and a body without renewalModeType gets code
        // 4.
        assertEquals(3, code(async("renewTransferAccount",
                "{\"renewalModeType\":\"MANUAL\",\"renewalTargetType\":0,\"accountPassword\":\"with space\"}")));
        assertEquals(4, code(async("renewTransferAccount", "{\"renewalTargetType\":0,\"accountPassword\":\"pw\"}")));
        // The direct API with a null password reports through its callback; the one-slot array
        // lets the lambda store the exception, and settle() waits for it.
        GamebaseException[] unset = new GamebaseException[1];
        Gamebase.renewTransferAccount(TransferAccountRenewConfiguration.newManualRenewConfiguration((String) null),
                (info, e) -> unset[0] = e);
        GamebaseTestSupport.settle();
        assertEquals(3, unset[0].getCode());
        // Automatic renewal with target type 1 changes both the id and the password.
        JSONObject auto = ok(async("renewTransferAccount", "{\"renewalModeType\":\"AUTO\",\"renewalTargetType\":1}"))
                .getJSONObject("account");
        assertNotEquals(id, auto.getString("id"));
        assertNotEquals("new_pw!1", auto.getString("password"));

        ok(async("logout", ""));
        // Clearing the device key and signing in by credentials gives a different user on what
        // appears as a new device.
        PreferencesUtil.remove("auth.deviceKey");
        String other = userOf(async("loginWithCredentialInfo", credentials()));
        // A wrong password gets 3503 with failCount 1 in the message, and the current user stays
        // signed in.
        JSONObject wrong = async("transferAccountWithIdPLogin",
                new JSONObject().put("accountId", auto.getString("id")).put("accountPassword", "wrong").toString());
        assertEquals(3503, code(wrong));
        assertTrue(wrong.toString(), wrong.getJSONObject("error").getString("message").contains("\"failCount\":1"));
        assertEquals(other, sync("getUserID", ""));

        // The right id and password switch to the owner: the last provider becomes guest, no
        // Google token is kept, and the device's guest sign-in now returns the owner.
        assertEquals(owner, userOf(async("transferAccountWithIdPLogin", new JSONObject()
                .put("accountId", auto.getString("id")).put("accountPassword", auto.getString("password")).toString())));
        assertEquals("guest", sync("getLastLoggedInProvider", ""));
        assertEquals("", sync("getAuthProviderAccessToken", "google"));
        ok(async("logout", ""));
        assertEquals(owner, login("guest"));
    }

    @Test
    public void refusedSignIns() throws Exception {
        start(false);
        // Unknown provider gets 10, and credential sign-in without a token gets 3; mapping or
        // issuing while signed out gets 2.
        assertEquals(10, code(async("login", "{\"providerName\":\"nosuch\"}")));
        assertEquals(3, code(async("loginWithCredentialInfo", "{\"providerName\":\"google\"}")));
        assertEquals(2, code(async("addMapping", "{\"providerName\":\"google\"}")));
        assertEquals(2, code(async("issueTransferAccount", "")));
    }
}
