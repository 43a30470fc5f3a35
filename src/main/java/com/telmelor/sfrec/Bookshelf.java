/*
 * Reads the user's shelved novels from the host app's read-only ORM databases, keeps them in
 * memory, and writes a random selection of them into the host's cache table as recommendation
 * entries. reload must run before pick can return anything. readBooks first gathers novel ids from
 * POCKET_NOVEL_MAP, then fetches each novel's id, name, cover and author. pick shuffles with a
 * caller-given seed, so the same seed over the same list gives the same selection. updateCache
 * either upserts or deletes one fixed-key row.
 */
package com.telmelor.sfrec;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Bookshelf {
    private static final String TAG = "SFPurify";
    private static final String CACHE_KEY = "shelf_recommend_cover_push_";

    /**
     * Volatile so a reload on one thread is seen by readers on another; the list is replaced
     * whole, never changed in place, so pick always copies a consistent snapshot.
     */
    private volatile List<String[]> books = Collections.emptyList();
    private final Context context;

    Bookshelf(Context context) {
        this.context = context;
    }

    int size() {
        return books.size();
    }

    void reload() {
        // The second file is read only if the first is missing, throws SQLException, or yields no
        // usable books.
        for (String file : new String[]{"sf.dy.green.orm.db", "sf.green.orm.db"}) {
            File path = context.getDatabasePath(file);
            if (!path.isFile()) continue;
            try (SQLiteDatabase database = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
                List<String[]> found = readBooks(database);
                if (found.isEmpty()) continue;
                books = found;
                return;
            } catch (SQLException e) {
                Log.w(TAG, "Shelf read failed: " + e.getClass().getSimpleName());
            }
        }
        // Reached when no file produced books, so entries from an earlier reload do not survive.
        books = Collections.emptyList();
    }

    JSONArray pick(int count, long seed) throws JSONException {
        List<String[]> shuffled = new ArrayList<>(books);
        Collections.shuffle(shuffled, new Random(seed));
        // Midnight of the local date 24 hours ahead, so a call at any hour of a day yields the
        // next day's date with the time fixed at 00:00:00.
        String day = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00", Locale.US).format(new Date(System.currentTimeMillis() + 86_400_000L));
        JSONArray result = new JSONArray();
        // A count larger than the shelf returns the whole shuffled shelf.
        for (String[] book : shuffled.subList(0, Math.min(count, shuffled.size()))) {
            // The desc field is the author, a middle dot, then the name, or just the name when the
            // author is empty.
            result.put(new JSONObject().put("link", book[0]).put("entityName", book[1]).put("type", "novel").put("imgUrl", book[2]).put("endDate", day).put("desc", book[3].isEmpty() ? book[1] : book[3] + " \u00b7 " + book[1]));
        }
        return result;
    }

    boolean updateCache(JSONArray payload) {
        File path = context.getDatabasePath("sf.cache.room.common.db");
        // Returns false when the cache database does not exist; open and SQL errors are not caught
        // here and propagate to the caller.
        if (!path.isFile()) return false;
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // A null payload removes the row, letting the host fall back to its own content.
            if (payload == null) database.delete("df_cache_room_tb", "id=?", new String[]{CACHE_KEY});
            else {
                long now = System.currentTimeMillis();
                // The row expires one day after it is written.
                database.execSQL("INSERT OR REPLACE INTO df_cache_room_tb(id,json,createdTime,outDateTime) VALUES(?,?,?,?)", new Object[]{CACHE_KEY, payload.toString(), now, now + 86_400_000L});
            }
        }
        return true;
    }

    private static List<String[]> readBooks(SQLiteDatabase database) {
        // Drops ids repeated across rows while keeping first-seen order, e.g. rows "12, 7" and
        // "7,30" give 12, 7, 30.
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        try (Cursor cursor = database.rawQuery("SELECT IDS FROM POCKET_NOVEL_MAP", null)) {
            while (cursor.moveToNext()) {
                String value = cursor.getString(0);
                if (value == null) continue;
                for (String id : value.split(",")) if (!id.trim().isEmpty()) ids.add(id.trim());
            }
        }
        List<String[]> books = new ArrayList<>();
        List<String> list = new ArrayList<>(ids);
        // Query in batches to stay below SQLite's bound-parameter limit
        for (int index = 0; index < list.size(); index += 400) {
            int stop = Math.min(index + 400, list.size());
            List<String> args = list.subList(index, stop);
            try (Cursor cursor = database.rawQuery("SELECT _id,NOVEL_NAME,NOVEL_COVER,AUTHOR_NAME FROM NOVEL WHERE _id IN (" + TextUtils.join(",", Collections.nCopies(args.size(), "?")) + ") ORDER BY _id", args.toArray(new String[0]))) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(1);
                    String cover = cursor.getString(2);
                    // Novels with no name or cover are skipped; a null author becomes an empty
                    // string, which pick's isEmpty check relies on. Array layout: id, name, cover,
                    // author.
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(cover)) books.add(new String[]{cursor.getString(0), name, cover, cursor.isNull(3) ? "" : cursor.getString(3)});
                }
            }
        }
        return books;
    }

}
