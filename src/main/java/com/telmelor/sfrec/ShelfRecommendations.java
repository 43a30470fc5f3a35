/*
 * Wraps a Bookshelf to replace the host's pocketCoverPush recommendations, either by rewriting
 * matching OkHttp response bodies as they are read or by writing the host's cache row directly.
 * The shuffle seed is kept per day in the cache preferences, so one day without a reshuffle yields
 * the same selection. The "managed" flag records that the module wrote the cache row, and restore
 * deletes that row only then. enabled and count are set from outside and read on hook threads,
 * hence volatile.
 */
package com.telmelor.sfrec;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ShelfRecommendations {
    private static final String TAG = "SFPurify";
    private final Bookshelf shelf;
    private final SharedPreferences cache;
    volatile boolean enabled;
    volatile int count;

    ShelfRecommendations(Context context, SharedPreferences cache) {
        shelf = new Bookshelf(context);
        this.cache = cache;
    }

    int size() {
        return shelf.size();
    }

    void reload() {
        shelf.reload();
    }

    private String day() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private JSONArray pick() throws JSONException {
        String day = day();
        // A stored seed is used only when it was saved today; otherwise the eight-digit yyyyMMdd
        // date itself is parsed as the seed, so each new day gets a new but repeatable order.
        long seed = day.equals(cache.getString("shuffleDay", "")) ? cache.getLong("shuffleSeed", 0) : Long.parseLong(day);
        return shelf.pick(count, seed);
    }

    boolean write(boolean reshuffle) throws JSONException {
        if (!enabled) return false;
        // With an empty shelf the earlier written row is removed rather than left stale.
        if (size() == 0) {
            restore();
            return false;
        }
        // Stores a nanoTime seed tagged with today's date, which pick then uses until the date
        // changes.
        if (reshuffle) cache.edit().putString("shuffleDay", day()).putLong("shuffleSeed", System.nanoTime()).apply();
        boolean changed = shelf.updateCache(pick());
        if (changed) cache.edit().putBoolean("managed", true).apply();
        return changed;
    }

    void restore() {
        // The flag is cleared only when the delete ran, that is, when the cache database exists.
        if (cache.getBoolean("managed", false) && shelf.updateCache(null)) cache.edit().remove("managed").apply();
    }

    void install(ClassLoader loader) {
        XposedHelpers.findAndHookMethod("okhttp3.ResponseBody", loader, "string", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                if (!enabled || size() == 0 || !(param.getResult() instanceof String)) return;
                String body = (String) param.getResult();
                // Cheap substring checks skip JSON parsing for unrelated responses.
                if (!body.contains("\"pocketCoverPush\"") || !body.contains("\"novelSpecialSubject\"")) return;
                try {
                    JSONObject root = new JSONObject(body);
                    JSONObject data = root.optJSONObject("data");
                    // Bodies without a data.pocketCoverPush array are left unchanged; malformed
                    // JSON is swallowed below, so the original result stands.
                    if (data == null || data.optJSONArray("pocketCoverPush") == null) return;
                    JSONArray items = pick();
                    if (items.length() == 0) return;
                    data.put("pocketCoverPush", items);
                    param.setResult(root.toString());
                    cache.edit().putBoolean("managed", true).apply();
                    Log.i(TAG, "Updated pocketCoverPush (" + items.length() + ")");
                } catch (JSONException ignored) {
                }
            }
        });
    }

}
