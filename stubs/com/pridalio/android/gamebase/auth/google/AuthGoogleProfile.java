// Stand-in for the Google sign-in provider's user profile (see AuthGoogleAdapter).
package com.pridalio.android.gamebase.auth.google;

import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;

import java.util.Map;

public class AuthGoogleProfile extends AuthProviderProfile {
    public AuthGoogleProfile(Map<String, Object> data) {
        super(data);
    }

    @Override
    public String getUserId() {
        return (String) get("id");
    }
}
