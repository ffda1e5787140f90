// Stand-in for the game platform server's members and sign-in (see PlatformServer): guest and IdP
// logins, token re-login, logout, withdraw, IdP mappings (refused with a forcing key when the
// account belongs to another user), transfer accounts, and bans (a stand-in setting).
// Answers carry codes of the SDK's error table:
//   3101 invalid access token, 3102 invalid IdP token, 3201 banned user,
//   3301 mapped to another user (errorData: forcingMappingKey), 3302 the user already has that
//   provider, 3303 invalid forcing key, 3401 provider not mapped, 3402 the provider logged in with,
//   3501 no transfer account, 3502 already issued, 3503 wrong id or password (errorData: fail
//   info), 3504 id taken, 400 missing values.
package standin.platform;

import com.pridalio.android.gamebase.auth.google.AuthGoogleAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AuthHandlers {
    static class Member {
        final String userId;
        String appId;
        final long regDate = System.currentTimeMillis();
        long lastLoginDate;
        /** Provider name to the user id the provider knows the user by (the guest's is the device id). */
        final Map<String, String> mappings = new LinkedHashMap<>();
        final Map<String, Long> mappingDates = new ConcurrentHashMap<>();

        Member(String userId) {
            this.userId = userId;
        }
    }

    static class Session {
        final String userId;
        final String providerName;

        Session(String userId, String providerName) {
            this.userId = userId;
            this.providerName = providerName;
        }
    }

    static class TransferAccount {
        final String userId;
        String id;
        String password;
        String issuedType = "ISSUED";
        int failCount;

        TransferAccount(String userId) {
            this.userId = userId;
        }
    }

    private static final SecureRandom random = new SecureRandom();

    private static final Map<String, Member> members = new ConcurrentHashMap<>();
    /** "provider:authKey" to user id. */
    private static final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** Access token to session. */
    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Forcing key of a refused mapping to "provider:authKey". */
    private static final Map<String, String> forcingKeys = new ConcurrentHashMap<>();
    /** Transfer accounts by user id. */
    private static final Map<String, TransferAccount> transferAccounts = new ConcurrentHashMap<>();
    /** The forcing key last given out with a refused mapping (for start scripts). */
    private static volatile String lastForcingKey;
    /** Bans by user id. */
    private static final Map<String, JSONObject> bans = new ConcurrentHashMap<>();

    /** Stand-in setting: bans the user for good; its logins are refused from now on. */
    public static void ban(String userId, String reason) throws Exception {
        bans.put(userId, new JSONObject()
                .put("userId", userId)
                .put("banType", "PERMANENT")
                .put("beginDate", System.currentTimeMillis())
                .put("endDate", 0)
                .put("message", reason)
                .put("csInfo", "support@example.com"));
    }

    public static String lastForcingKey() {
        return lastForcingKey;
    }

    public static void install(PlatformServer server) {
        server.register("auth.login", new PlatformServer.Handler() {
            @Override
            public void handle(Exchange ex) throws Exception {
                String provider = ex.body.optString("providerName");
                String authKey = authKey(ex, provider);
                if (authKey == null) {
                    return;
                }
                String userId = accounts.get(provider + ":" + authKey);
                if (userId == null) {
                    userId = "U" + Long.toString(Math.abs(random.nextLong()), 36).toUpperCase();
                    Member member = new Member(userId);
                    member.appId = ex.body.optString("appId");
                    members.put(userId, member);
                    map(member, provider, authKey);
                }
                login(ex, members.get(userId), provider);
            }
        });
        server.register("auth.tokenLogin", new PlatformServer.Handler() {
            @Override
            public void handle(Exchange ex) throws Exception {
                Session session = sessions.remove(ex.body.optString("accessToken"));
                if (session == null || !members.containsKey(session.userId)) {
                    ex.fail(3101, "The access token is not valid.");
                    return;
                }
                login(ex, members.get(session.userId), session.providerName);
            }
        });
        server.register("auth.logout", new PlatformServer.Handler() {
            @Override
            public void handle(Exchange ex) throws Exception {
                Session session = session(ex);
                if (session != null) {
                    sessions.remove(ex.body.optString("accessToken"));
                    ex.unbindUser(session.userId);
                    ex.ok(null);
                }
            }
        });
        server.register("auth.withdraw", new PlatformServer.Handler() {
            @Override
            public void handle(Exchange ex) throws Exception {
                Session session = session(ex);
                if (session == null) {
                    return;
                }
                Member member = members.remove(session.userId);
                for (Map.Entry<String, String> mapping : member.mappings.entrySet()) {
                    accounts.remove(mapping.getKey() + ":" + mapping.getValue());
                }
                for (Map.Entry<String, Session> open : sessions.entrySet()) {
                    if (open.getValue().userId.equals(session.userId)) {
                        sessions.remove(open.getKey());
                    }
                }
                transferAccounts.remove(session.userId);
                ex.unbindUser(session.userId);
                ex.ok(null);
            }
        });
        server.register("auth.addMapping", new PlatformServer.Handler() {
            @Override
            public void handle(Exchange ex) throws Exception {
                Session session = session(ex);
                if (session == null) {
                    return;
                }
                String provider = ex.body.optString("providerName");
                String authKey = authKey(ex, provider);
                if (authKey == null) {
                    return;
                }
                Member member = members.get(session.userId);
                String account = provider + ":" + authKey;
                String owner = accounts.get(account);
                if (member.mappings.containsKey(provider)) {
                    ex.fail(3302, "The user already has a " + provider + " mapping.");
                    return;
                }
                if (owner != null) {
                    String forcingKey = ex.body.optString("forcingMappingKey", null);
                    if (forcingKey == null) {
                        forcingKey = UUID.randomUUID().toString();
                        forcingKeys.put(forcingKey, account);
                        lastForcingKey = forcingKey;
                        ex.fail(3301, "The " + provider + " account is mapped to another user.", new JSONObject()
                                .put("forcingMappingKey", forcingKey)
                                .put("mappedUserId", owner));
                        return;
                    }
                    if (!account.equals(forcingKeys.remove(forcingKey))) {
                        ex.fail(3303, "The forcing mapping key is not valid.");
                        return;
                    }
                    Member previous = members.get(owner);
                    if (previous != null) {
                        previous.mappings.remove(provider);
                    }
                }
                map(member, provider, authKey);
                ex.okWith(authToken(member, session.providerName, ex.body.optString("accessToken")));
            }
        });
        server.register("auth.removeMapping", new PlatformServer.Handler() {
            @Override
            public void handle(Exchange ex) throws Exception {
                Session session = session(ex);
                if (session == null) {
                    return;
                }
                String provider = ex.body.optString("providerName");
                Member member = members.get(session.userId);
                if (!member.mappings.containsKey(provider)) {
                    ex.fail(3401, "The user has no " + provider + " mapping.");
                    return;
                }
                if (provider.equals(session.providerName)) {
                    ex.fail(3402, "The user is logged in with " + provider + ".");
                    return;
                }
                accounts.remove(provider + ":" + member.mappings.remove(provider));
                ex.okWith(authToken(member, session.providerName, ex.body.optString("accessToken")));
            }
        });
        installTransferAccount(server);
    }

    private static void installTransferAccount(PlatformServer server) {
        server.register("auth.transferAccount.query", new PlatformServer.Handler() {
            @Override
            public void handle(Exchange ex) throws Exception {
                Session session = transferSession(ex);
                if (session == null) {
                    return;
                }
                TransferAccount account = transferAccounts.get(session.userId);
                if (account == null) {
                    ex.fail(3501, "No transfer account has been issued.");
                    return;
                }
                ex.ok(info(account));
            }
        });
        server.register("auth.transferAccount.issue", new PlatformServer.Handler() {
            @Override
            public void handle(Exchange ex) throws Exception {
                Session session = transferSession(ex);
                if (session == null) {
                    return;
                }
                if (transferAccounts.containsKey(session.userId)) {
                    ex.fail(3502, "A transfer account has already been issued.");
                    return;
                }
                TransferAccount account = new TransferAccount(session.userId);
                account.id = newId();
                account.password = randomText(8);
                transferAccounts.put(session.userId, account);
                ex.ok(info(account));
            }
        });
        server.register("auth.transferAccount.renew", new PlatformServer.Handler() {
            @Override
            public void handle(Exchange ex) throws Exception {
                Session session = transferSession(ex);
                if (session == null) {
                    return;
                }
                TransferAccount account = transferAccounts.get(session.userId);
                if (account == null) {
                    ex.fail(3501, "No transfer account has been issued.");
                    return;
                }
                boolean manual = "MANUAL".equals(ex.body.optString("renewalModeType"));
                boolean withId = "ID_PASSWORD".equals(ex.body.optString("renewalTargetType"));
                String id = withId ? (manual ? ex.body.optString("id") : newId()) : account.id;
                String password = manual ? ex.body.optString("password") : randomText(8);
                if (id.isEmpty() || password.isEmpty()) {
                    ex.fail(400, "The id and password must not be empty.");
                    return;
                }
                for (TransferAccount other : transferAccounts.values()) {
                    if (other != account && other.id.equals(id)) {
                        ex.fail(3504, "The id is taken.");
                        return;
                    }
                }
                account.id = id;
                account.password = password;
                account.issuedType = "RENEWED";
                account.failCount = 0;
                ex.ok(info(account));
            }
        });
        server.register("auth.transferAccount.login", new PlatformServer.Handler() {
            @Override
            public void handle(Exchange ex) throws Exception {
                String id = ex.body.optString("id");
                TransferAccount account = null;
                for (TransferAccount candidate : transferAccounts.values()) {
                    if (candidate.id.equals(id)) {
                        account = candidate;
                    }
                }
                if (account == null) {
                    ex.fail(3503, "The id or password is wrong.");
                    return;
                }
                if (!account.password.equals(ex.body.optString("password"))) {
                    account.failCount++;
                    ex.fail(3503, "The id or password is wrong.", new JSONObject()
                            .put("appId", ex.body.optString("appId"))
                            .put("id", id)
                            .put("failCount", account.failCount));
                    return;
                }
                account.failCount = 0;
                String provider = ex.body.optString("providerName");
                String deviceId = ex.body.optString("deviceId");
                if (deviceId.isEmpty()) {
                    ex.fail(400, "deviceId is missing.");
                    return;
                }
                // This device's sign-in now belongs to the account's user.
                Member member = members.get(account.userId);
                String previousOwner = accounts.get(provider + ":" + deviceId);
                if (previousOwner != null && members.containsKey(previousOwner)) {
                    members.get(previousOwner).mappings.remove(provider);
                }
                String previousKey = member.mappings.get(provider);
                if (previousKey != null) {
                    accounts.remove(provider + ":" + previousKey);
                }
                map(member, provider, deviceId);
                login(ex, member, provider);
            }
        });
    }

    /** The user id the provider knows the caller by, or null after answering the failure. */
    private static String authKey(Exchange ex, String provider) {
        if ("guest".equals(provider)) {
            String deviceId = ex.body.optString("deviceId");
            if (deviceId.isEmpty()) {
                ex.fail(400, "deviceId is missing.");
                return null;
            }
            return deviceId;
        }
        String authKey = "google".equals(provider) ? AuthGoogleAdapter.verify(ex.body.optString("idPAccessToken", null)) : null;
        if (authKey == null) {
            ex.fail(3102, "The " + provider + " access token is not valid.");
        }
        return authKey;
    }

    /** The session of the body's access token and user id, or null after answering the failure. */
    static Session session(Exchange ex) {
        Session session = sessions.get(ex.body.optString("accessToken"));
        if (session == null || !session.userId.equals(ex.body.optString("userId")) || !members.containsKey(session.userId)) {
            ex.fail(3101, "The access token is not valid.");
            return null;
        }
        return session;
    }

    private static Session transferSession(Exchange ex) {
        Session session = sessions.get(ex.body.optString("sessionKey"));
        if (session == null || !session.userId.equals(ex.body.optString("idpMappingKey"))) {
            ex.fail(3101, "The access token is not valid.");
            return null;
        }
        return session;
    }

    private static void map(Member member, String provider, String authKey) {
        member.mappings.put(provider, authKey);
        member.mappingDates.put(provider, System.currentTimeMillis());
        accounts.put(provider + ":" + authKey, member.userId);
    }

    /** Opens a session, unless the user is banned. */
    private static void login(Exchange ex, Member member, String provider) throws Exception {
        JSONObject ban = bans.get(member.userId);
        if (ban != null) {
            ex.fail(3201, "The user is banned.", new JSONObject().put("ban", ban));
            return;
        }
        member.lastLoginDate = System.currentTimeMillis();
        String token = "at." + UUID.randomUUID();
        sessions.put(token, new Session(member.userId, provider));
        ex.bindUser(member.userId);
        ex.okWith(authToken(member, provider, token));
    }

    private static JSONObject authToken(Member member, String provider, String token) throws Exception {
        JSONArray authList = new JSONArray();
        for (Map.Entry<String, String> mapping : member.mappings.entrySet()) {
            authList.put(new JSONObject()
                    .put("idPCode", mapping.getKey())
                    .put("authKey", mapping.getValue())
                    .put("regDate", member.mappingDates.get(mapping.getKey())));
        }
        return new JSONObject()
                .put("token", new JSONObject().put("sourceIdPCode", provider).put("accessToken", token))
                .put("member", new JSONObject()
                        .put("userId", member.userId)
                        .put("appId", member.appId)
                        .put("valid", true)
                        .put("regDate", member.regDate)
                        .put("lastLoginDate", member.lastLoginDate)
                        .put("authList", authList));
    }

    private static JSONObject info(TransferAccount account) throws Exception {
        return new JSONObject()
                .put("issuedType", account.issuedType)
                .put("account", new JSONObject().put("id", account.id).put("password", account.password))
                .put("condition", new JSONObject()
                        .put("expirationType", "UNLIMITED")
                        .put("expirationDate", 0)
                        .put("transferAccountType", "ID_PASSWORD"));
    }

    private static String newId() {
        return randomText(10).toUpperCase();
    }

    private static String randomText(int length) {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(chars.charAt(random.nextInt(chars.length())));
        }
        return text.toString();
    }
}
