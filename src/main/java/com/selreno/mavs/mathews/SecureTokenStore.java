/*
 * Persists an access token and a refresh token as two strings in one private preferences file.
 * save writes both in a single blocking commit. The readers fall back to "" when a key is absent,
 * and clear wipes every key in that file.
 */
package com.selreno.mavs.mathews;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the Supabase session tokens in the app's private preferences, so a signed-in tablet keeps
 * its session across relaunches, offline too.
 */
final class SecureTokenStore {
    private static final String PREFS = "mavs_session";
    private static final String KEY_ACCESS = "access_token";
    private static final String KEY_REFRESH = "refresh_token";

    private final SharedPreferences preferences;

    SecureTokenStore(Context context) {
        // The application context is used so the store keeps no reference to the Activity or
        // Service that created it.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    String accessToken() {
        return preferences.getString(KEY_ACCESS, "");
    }

    String refreshToken() {
        return preferences.getString(KEY_REFRESH, "");
    }

    /**
     * Null tokens are stored as "", so the readers never return null.
     */
    void save(String accessToken, String refreshToken) {
        preferences.edit()
                .putString(KEY_ACCESS, accessToken == null ? "" : accessToken)
                .putString(KEY_REFRESH, refreshToken == null ? "" : refreshToken)
                .commit();
    }

    void clear() {
        preferences.edit().clear().commit();
    }
}
