/*
 * Stand-in for Google Play services' InstanceID, which no registry here serves. A token is made
 * for this app install and sender id and kept in the stand-in's own preferences file, so every
 * call gives the same token until that file is cleared.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    public static final String PREFERENCES_NAME = "gms_instance_id";

    private final SharedPreferences m_preferences;

    private InstanceID(Context context) {
        m_preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty())
            throw new IOException("INVALID_SENDER");
        String key = authorizedEntity + "|" + scope;
        String token = m_preferences.getString(key, null);
        if (token == null) {
            token = authorizedEntity + ":" + UUID.randomUUID();
            m_preferences.edit().putString(key, token).commit();
        }
        return token;
    }
}
