/*
 * Tests the module's load rules, splash skipping and command broadcasts. Each test loads the
 * module through the host helper with a package, process and versionCode, then calls hooked
 * methods through XposedBridge and idles every looper before asserting. Prefs and shelf databases
 * set before the load decide what the module does. Answers come back as the bundle the screen
 * reads, with the result code under code.
 */
package com.telmelor.sfrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sf.ui.launcher.LauncherActivity;

import de.robv.android.xposed.XposedBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class XposedInitTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Rows are id, name, cover and author; BOOK_3's empty author still counts, as the size of 3
     * below shows.
     */
    private static final String[] BOOK_1 = {"1", "One", "c1", "A"};
    private static final String[] BOOK_2 = {"2", "Two", "c2", "B"};
    private static final String[] BOOK_3 = {"3", "Three", "c3", ""};

    /**
     * Counts the registered receivers for the command action, which shows whether setup ran.
     */
    private int receivers() {
        return shadowOf(app).getReceiversForIntent(new android.content.Intent(SettingsProvider.ACTION)).size();
    }

    @Test
    public void attachSetsUpOnceInTheMainProcess() throws Throwable {
        XposedHost.load("com.sfacg", "com.sfacg", 5296);
        // A second attach still leaves one receiver, so setup runs once per process; splash
        // skipping defaults to on.
        XposedHost.attach();
        assertEquals(1, receivers());
        assertTrue(XposedInit.skipSplash);
    }

    @Test
    public void otherPackagesAndSecondaryProcessesGetNoHooks() throws Throwable {
        XposedHost.load("com.other", "com.other", 5296);
        // Other packages and a secondary :push process of the target get no receiver.
        XposedHost.load("com.sfacg", "com.sfacg:push", 5296);
        assertEquals(0, receivers());
    }

    @Test
    public void unsupportedVersionStoresSettingsOnly() throws Throwable {
        XposedHost.shelf("sf.green.orm.db", BOOK_1);
        // versionCode 5295 is answered as unsupported: the splash is not skipped, size is 0 though
        // a book is on the shelf, and the body is left alone, yet the sent count 7 is still
        // stored.
        XposedHost.load("com.sfacg", "com.sfacg", 5295);
        Bundle settings = new Bundle();
        settings.putInt("count", 7);
        Bundle answer = XposedHost.command(settings, "sync");
        assertFalse(XposedInit.skipSplash);
        assertFalse(answer.getBoolean("supported"));
        assertEquals(0, answer.getInt("size"));
        assertEquals(7, SettingsProvider.prefs(app).getInt("count", 0));
        String body = "{\"data\":{\"pocketCoverPush\":[],\"novelSpecialSubject\":[]}}";
        assertEquals(body, XposedHost.string(body));
    }

    /** Loads the module, creates the launcher as first activity and calls its Q through the hooks. */
    private static LauncherActivity coldStart() throws Throwable {
        XposedHost.load("com.sfacg", "com.sfacg", 5296);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).create().get();
        // Dispatched through the hooks so the module's code around Q runs.
        XposedBridge.handleHookedMethod(LauncherActivity.class.getDeclaredMethod("Q", ow.a.class), launcher, new ow.a());
        XposedHost.idle();
        return launcher;
    }

    @Test
    public void coldStartRunsLauncherNavigationInsteadOfSplashRequest() throws Throwable {
        LauncherActivity launcher = coldStart();
        // With skipping on, the original Q is not reached and the launcher moves on.
        assertNull(launcher.adRequest);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void coldStartKeepsSplashRequestWhenSkippingIsOff() throws Throwable {
        // Stored before the load, so the module reads skipping as off.
        SettingsProvider.prefs(app).edit().putBoolean("splash", false).commit();
        LauncherActivity launcher = coldStart();
        assertNotNull(launcher.adRequest);
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void resumedLauncherClicksItsSkipControl() throws Throwable {
        XposedHost.load("com.sfacg", "com.sfacg", 5296);
        // setup resumes the launcher without calling Q; the skip control is clicked once the
        // looper work runs.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        XposedHost.idle();
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void pauseStopsTheSkip() throws Throwable {
        XposedHost.load("com.sfacg", "com.sfacg", 5296);
        ActivityController<LauncherActivity> controller =
                Robolectric.buildActivity(LauncherActivity.class).create().start().resume();
        // Pausing before the queued work runs cancels the click.
        controller.pause().visible();
        XposedHost.idle();
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void unlabelledOrUnclickableViewsAreNotClicked() throws Throwable {
        XposedHost.load("com.sfacg", "com.sfacg", 5296);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] clicked = new boolean[1];
        FrameLayout root = new FrameLayout(activity);
        TextView label = new TextView(activity);
        label.setText("跳过 5");
        label.setOnClickListener(view -> clicked[0] = true);
        label.setClickable(false);
        TextView other = new TextView(activity);
        other.setText("Open now");
        other.setOnClickListener(view -> clicked[0] = true);
        root.addView(label);
        root.addView(other);
        activity.setContentView(root);
        // Started directly on a plain activity. The label has the matching text but is not
        // clickable, and the other view is clickable but has other text, so nothing is clicked.
        new SplashSkip(activity).start();
        XposedHost.idle();
        assertFalse(clicked[0]);
    }

    @Test
    public void commandAnswersSizeSupportedAndOk() throws Throwable {
        XposedHost.shelf("sf.green.orm.db", BOOK_1, BOOK_2, BOOK_3);
        XposedHost.load("com.sfacg", "com.sfacg", 5296);
        Bundle settings = new Bundle();
        settings.putInt("count", 2);
        // Size counts all three books, while the cache holds only count 2 of them.
        Bundle answer = XposedHost.command(settings, "sync");
        assertEquals(Activity.RESULT_OK, answer.getInt("code"));
        assertEquals(3, answer.getInt("size"));
        assertTrue(answer.getBoolean("supported"));
        assertTrue(answer.getBoolean("ok"));
        assertEquals(2, new org.json.JSONArray(XposedHost.cached()).length());
    }

    @Test
    public void refreshReshufflesWithoutReload() throws Throwable {
        XposedHost.shelf("sf.green.orm.db", BOOK_1, BOOK_2);
        XposedHost.load("com.sfacg", "com.sfacg", 5296);
        XposedHost.command(null, "sync");
        // Sync stored a shuffle seed; a third book is then added to the database behind the
        // module.
        long seed = SettingsProvider.prefs(app).getLong("shuffleSeed", 0);
        try (SQLiteDatabase database = app.openOrCreateDatabase("sf.green.orm.db", 0, null)) {
            database.execSQL("INSERT INTO NOVEL VALUES(?,?,?,?)", BOOK_3);
            database.execSQL("UPDATE POCKET_NOVEL_MAP SET IDS='1,2,3'");
        }
        // Refresh keeps size 2, so the shelf is not reloaded, yet the seed changes.
        Bundle answer = XposedHost.command(null, "refresh");
        assertEquals(2, answer.getInt("size"));
        assertNotEquals(seed, SettingsProvider.prefs(app).getLong("shuffleSeed", 0));
    }

    @Test
    public void failingCommandAnswersCanceled() throws Throwable {
        XposedHost.shelf("sf.green.orm.db", BOOK_1);
        try (SQLiteDatabase database = app.openOrCreateDatabase("sf.cache.room.common.db", 0, null)) {
            // Without the cache table the shelf work fails, and the answer is RESULT_CANCELED.
            database.execSQL("DROP TABLE df_cache_room_tb");
        }
        XposedHost.load("com.sfacg", "com.sfacg", 5296);
        assertEquals(Activity.RESULT_CANCELED, XposedHost.command(null, "sync").getInt("code"));
    }
}
