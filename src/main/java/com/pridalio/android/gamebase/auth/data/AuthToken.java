package com.pridalio.android.gamebase.auth.data;

import android.support.annotation.Nullable;

import com.pridalio.android.gamebase.base.ValueObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The platform server's login answer, read from the whole response JSON:
 * {"token": {"sourceIdPCode", "accessToken"}, "member": {"userId", "appId", "valid", "regDate",
 * "lastLoginDate", "authList": [{"idPCode", "authKey", "regDate"}]}}.
 */
public class AuthToken extends ValueObject {
    private Token token;
    private Member member;

    static class Token {
        String sourceIdPCode;
        String accessToken;
    }

    static class Member {
        String userId;
        String appId;
        boolean valid;
        long regDate;
        long lastLoginDate;
        List<AuthMapping> authList;
    }

    static class AuthMapping {
        String idPCode;
        String authKey;
        long regDate;
    }

    @Nullable
    public String getUserId() {
        return member == null ? null : member.userId;
    }

    @Nullable
    public String getAccessToken() {
        return token == null ? null : token.accessToken;
    }

    /**
     * The providers mapped to the user, in mapping order.
     */
    public List<String> getMappedProviders() {
        List<String> providers = new ArrayList<>();
        if (member != null && member.authList != null) {
            for (AuthMapping mapping : member.authList) {
                providers.add(mapping.idPCode);
            }
        }
        return providers;
    }

    /**
     * The user id the provider knows the user by, or null when the provider is not mapped.
     */
    @Nullable
    public String getAuthKey(String providerName) {
        if (member != null && member.authList != null) {
            for (AuthMapping mapping : member.authList) {
                if (mapping.idPCode != null && mapping.idPCode.equals(providerName)) {
                    return mapping.authKey;
                }
            }
        }
        return null;
    }
}
