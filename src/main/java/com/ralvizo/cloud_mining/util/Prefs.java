/*
 * Wraps the private app_prefs SharedPreferences file. setInt stores one int with apply, which
 * updates memory at once and writes to disk in the background.
 */
package com.ralvizo.cloud_mining.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    SharedPreferences preferences;

    public Prefs(Context context) {
        preferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public void setInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
