/*
 * Walks the module through a cold start of the target app and prints each result: the shelf cache
 * row, the launcher's splash handling, a rewritten response body and two command broadcasts.
 */
package com.telmelor.sfrec;

import android.os.Bundle;

import com.sf.ui.launcher.LauncherActivity;

import de.robv.android.xposed.XposedBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start example: mvn -q test -Dtest=XposedHostExample. It plays the Xposed host's part. */
@RunWith(RobolectricTestRunner.class)
public class XposedHostExample {
    @Test
    public void run() throws Throwable {
        XposedHost.load("com.sfacg", "com.sfacg", 5296);
        System.out.println("attached to com.sfacg, versionCode 5296");
        // By the shelf rules the tests show, the row without a name is left out.
        XposedHost.shelf("sf.green.orm.db",
                new String[]{"101", "Night Train", "https://img.example/101.jpg", "Lin"},
                new String[]{"102", "Salt River", "https://img.example/102.jpg", null},
                new String[]{"103", null, "https://img.example/103.jpg", "Wu"},
                new String[]{"104", "Paper Moon", "https://img.example/104.jpg", "Qiao"});

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).create().get();
        XposedHost.idle();
        System.out.println("first activity created; shelf cache row: " + XposedHost.cached());
        // Calling Q through the hooks shows whether the splash request was skipped and the
        // launcher moved on.
        XposedBridge.handleHookedMethod(LauncherActivity.class.getDeclaredMethod("Q", ow.a.class), launcher, new ow.a());
        XposedHost.idle();
        System.out.println("Q(ow.a): ad requested " + (launcher.adRequest != null) + ", launcher finishing " + launcher.isFinishing());

        String body = "{\"data\":{\"pocketCoverPush\":[],\"novelSpecialSubject\":[]}}";
        System.out.println("ResponseBody.string(): " + XposedHost.string(body));

        Bundle settings = new Bundle();
        settings.putInt("count", 2);
        // A settings-only broadcast: the printed bundle holds the answer with its result code, and
        // the cache row printed after it follows count 2.
        System.out.println("broadcast settings count=2: " + XposedHost.command(settings, null));
        System.out.println("shelf cache row: " + XposedHost.cached());
        // Refresh reshuffles the loaded books without reloading the shelf.
        System.out.println("broadcast cmd=refresh: " + XposedHost.command(null, "refresh"));
    }
}
