/*
 * Answers only the "settings" call, returning the splash, enabled and count values from private
 * preferences, with defaults on, on and 4, and count clamped to 1..10. Extras from a caller are
 * stored only for keys not yet saved, so the first values supplied become lasting defaults and
 * later extras never override them. The other provider methods return null or throw.
 */
package com.telmelor.sfrec;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import java.util.Arrays;

public final class SettingsProvider extends ContentProvider {
    static final String ACTION = "io.github.devuser.sfpurify.APPLY";
    static final String PERMISSION = "io.github.devuser.sfpurify.CONTROL";
    static final String TARGET = "com.sfacg";
    static final Uri URI = Uri.parse("content://io.github.devuser.sfpurify.settings");

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("sfrec", Context.MODE_PRIVATE);
    }

    static Bundle settings(SharedPreferences preferences) {
        Bundle out = new Bundle();
        out.putBoolean("splash", preferences.getBoolean("splash", true));
        out.putBoolean("enabled", preferences.getBoolean("enabled", true));
        // Clamps any stored count into range, e.g. 0 becomes 1 and 25 becomes 10.
        out.putInt("count", Math.max(1, Math.min(10, preferences.getInt("count", 4))));
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        int uid = Binder.getCallingUid();
        String[] packages = getContext().getPackageManager().getPackagesForUid(uid);
        // Allowed only when the caller runs under this provider's own uid or its uid's packages
        // include TARGET; any other caller gets a SecurityException.
        boolean trusted =
                uid == android.os.Process.myUid()
                        || (packages != null
                        && Arrays.asList(packages).contains(TARGET));
        if (!trusted) throw new SecurityException("Caller outside module scope");
        // Any method name other than "settings" is rejected.
        if (!"settings".equals(method)) throw new IllegalArgumentException(method);
        SharedPreferences p = prefs(getContext());
        if (extras != null) {
            SharedPreferences.Editor edit = p.edit();
            if (!p.contains("splash") && extras.containsKey("splash")) edit.putBoolean("splash", extras.getBoolean("splash"));
            if (!p.contains("enabled") && extras.containsKey("enabled")) edit.putBoolean("enabled", extras.getBoolean("enabled"));
            if (!p.contains("count") && extras.containsKey("count")) edit.putInt("count", Math.max(1, Math.min(10, extras.getInt("count"))));
            // apply writes to disk later but updates the in-memory preferences at once, so
            // settings(p) below already sees the new values.
            edit.apply();
        }
        return settings(p);
    }
}
