package com.telmelor.sfrec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Map;

import okhttp3.ResponseBody;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The Xposed host's part for the tests and the example, and the target app's databases. */
final class XposedHost {
    private XposedHost() {}

    /**
     * Reads assets/xposed_init, creates that class, loads it into the package and process given
     * with the installed versionCode given, and fires Application.attach through the hooks.
     */
    static IXposedHookLoadPackage load(String packageName, String processName, int versionCode) throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        Field hooks = XposedBridge.class.getDeclaredField("hooks");
        hooks.setAccessible(true);
        ((Map<?, ?>) hooks.get(null)).clear();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
        String name;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(app.getAssets().open("xposed_init")))) {
            name = in.readLine().trim();
        }
        IXposedHookLoadPackage module =
                (IXposedHookLoadPackage) app.getClassLoader().loadClass(name).getDeclaredConstructor().newInstance();
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = packageName;
        param.processName = processName;
        param.classLoader = app.getClassLoader();
        module.handleLoadPackage(param);
        attach();
        return module;
    }

    /** Fires Application.attach on Robolectric's application through the hooks. */
    static void attach() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        // The host attaches a fresh application; Robolectric's one has its base context already.
        Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        Context context = app.getBaseContext();
        base.set(app, null);
        XposedBridge.handleHookedMethod(Application.class.getDeclaredMethod("attach", Context.class), app, context);
    }

    /** Sends the command broadcast as the settings screen does; the answer holds the result code as "code". */
    static Bundle command(Bundle settings, String cmd) {
        Bundle[] answer = new Bundle[1];
        Intent intent = new Intent(SettingsProvider.ACTION).setPackage(SettingsProvider.TARGET)
                .putExtra("settings", settings).putExtra("cmd", cmd);
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, SettingsProvider.PERMISSION, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                answer[0] = getResultExtras(true);
                answer[0].putInt("code", getResultCode());
            }
        }, null, Activity.RESULT_FIRST_USER, null, null);
        idle();
        return answer[0];
    }

    /** Passes a response body through the hooked okhttp3.ResponseBody.string(). */
    static Object string(String body) throws Throwable {
        return XposedBridge.handleHookedMethod(ResponseBody.class.getDeclaredMethod("string"), ResponseBody.create(body, null));
    }

    /** Runs what is queued on every looper, the module's worker included. */
    static void idle() {
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }

    /** Writes the shelf database file with books {id, name, cover, author} and an empty cache. */
    static void shelf(String file, String[]... books) {
        Application app = RuntimeEnvironment.getApplication();
        try (SQLiteDatabase database = app.openOrCreateDatabase(file, 0, null)) {
            database.execSQL("CREATE TABLE POCKET_NOVEL_MAP(IDS TEXT)");
            database.execSQL("CREATE TABLE NOVEL(_id INTEGER PRIMARY KEY, NOVEL_NAME TEXT, NOVEL_COVER TEXT, AUTHOR_NAME TEXT)");
            StringBuilder ids = new StringBuilder();
            for (String[] book : books) {
                database.execSQL("INSERT INTO NOVEL VALUES(?,?,?,?)", book);
                ids.append(book[0]).append(',');
            }
            database.execSQL("INSERT INTO POCKET_NOVEL_MAP VALUES(?)", new Object[]{ids.toString()});
        }
        try (SQLiteDatabase database = app.openOrCreateDatabase("sf.cache.room.common.db", 0, null)) {
            database.execSQL("CREATE TABLE IF NOT EXISTS df_cache_room_tb(id TEXT PRIMARY KEY, json TEXT, createdTime INTEGER, outDateTime INTEGER)");
        }
    }

    /** The json of the shelf's cache row, or null. */
    static String cached() {
        Application app = RuntimeEnvironment.getApplication();
        try (SQLiteDatabase database = app.openOrCreateDatabase("sf.cache.room.common.db", 0, null);
             Cursor cursor = database.rawQuery("SELECT json FROM df_cache_room_tb WHERE id=?", new String[]{"shelf_recommend_cover_push_"})) {
            return cursor.moveToNext() ? cursor.getString(0) : null;
        }
    }
}
