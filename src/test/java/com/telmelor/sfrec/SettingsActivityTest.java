/*
 * Drives the settings screen under Robolectric with the module loaded in the same process, so the
 * screen's ordered broadcast reaches the module's receiver and its answer fills the rows. Rows are
 * read by their index in the screen's list, so both tests follow the status row through a change
 * or a missing target.
 */
package com.telmelor.sfrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the screen from its launcher intent; returns its rows in order. */
    private ViewGroup open() {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Delivers the broadcast queued by onCreate, and its answer, before the caller asserts.
        XposedHost.idle();
        // The content view, then its scroll view, then the list of rows.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private void installTarget() {
        PackageInfo target = new PackageInfo();
        target.packageName = SettingsProvider.TARGET;
        shadowOf(app.getPackageManager()).installPackage(target);
    }

    private static String text(ViewGroup rows, int index) {
        return ((TextView) rows.getChildAt(index)).getText().toString();
    }

    @Test
    public void switchChangeSendsSettingsAndShowsTheAnswer() throws Throwable {
        XposedHost.shelf("sf.green.orm.db", new String[]{"1", "One", "c1", "A"}, new String[]{"2", "Two", "c2", "B"});
        XposedHost.load("com.sfacg", "com.sfacg", 5296);
        // Without an installed target, send stops at the missing-app text.
        installTarget();
        ViewGroup rows = open();
        assertEquals(app.getString(R.string.skip_splash), text(rows, 1));
        assertEquals(app.getString(R.string.connected), text(rows, 13));
        ((Switch) rows.getChildAt(1)).setChecked(false);
        // The switch's listener saved the pref and sent; idling lets the module apply it and
        // answer.
        XposedHost.idle();
        assertFalse(XposedInit.skipSplash);
        assertEquals(app.getString(R.string.applied), text(rows, 13));
        assertEquals(app.getString(R.string.book_count, 2), text(rows, 9));
    }

    @Test
    public void showsMissingAppThenNoAnswer() {
        assertEquals(app.getString(R.string.missing_app), text(open(), 13));
        installTarget();
        // The target is installed but no module is loaded, so no receiver answers and the initial
        // code leaves the disconnected text.
        assertEquals(app.getString(R.string.disconnected) + "\n" + app.getString(R.string.offline_hint), text(open(), 13));
    }
}
