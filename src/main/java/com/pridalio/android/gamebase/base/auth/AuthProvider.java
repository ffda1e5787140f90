package com.pridalio.android.gamebase.base.auth;

import com.pridalio.android.gamebase.base.AdapterNotFoundException;

import java.util.Locale;

/**
 * Finds the adapter of a sign-in provider by its name: provider "name" is the class
 * com.pridalio.android.gamebase.auth.name.AuthNameAdapter, present only when the app bundles it.
 */
public final class AuthProvider {
    private AuthProvider() {
    }

    public static Authenticatable newAuthenticatable(String providerName) throws AdapterNotFoundException {
        String name = providerName.toLowerCase(Locale.ROOT);
        String className = "com.pridalio.android.gamebase.auth." + name + ".Auth"
                + name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1) + "Adapter";

        try {
            return (Authenticatable) Class.forName(className).newInstance();
        } catch (ClassNotFoundException e) {
            throw new AdapterNotFoundException("No adapter for the provider '" + providerName + "' (" + className + ").");
        } catch (Exception e) {
            throw new AdapterNotFoundException("The adapter " + className + " could not be created: " + e);
        }
    }
}
