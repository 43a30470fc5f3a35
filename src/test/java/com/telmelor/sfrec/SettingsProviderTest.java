/*
 * Calls the provider through the content resolver to check what it answers and whom it serves.
 */
package com.telmelor.sfrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class SettingsProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Bundle call(String method, Bundle extras) {
        return app.getContentResolver().call(SettingsProvider.URI, method, null, extras);
    }

    @Test
    public void answersClampedSettingsSeedingOnlyAbsentPrefs() {
        // splash is already stored, so the extras only seed absent keys: splash stays false,
        // enabled is seeded false, and count 15 comes back clamped to 10.
        SettingsProvider.prefs(app).edit().putBoolean("splash", false).commit();
        Bundle extras = new Bundle();
        extras.putBoolean("splash", true);
        extras.putBoolean("enabled", false);
        extras.putInt("count", 15);
        Bundle answer = call("settings", extras);
        assertFalse(answer.getBoolean("splash"));
        assertFalse(answer.getBoolean("enabled"));
        assertEquals(10, answer.getInt("count"));
    }

    @Test
    public void refusesUntrustedCallersAndUnknownMethods() {
        // A foreign uid with no package is refused; once it maps to the target package it is
        // served, and absent prefs give count 4.
        ShadowBinder.setCallingUid(12345);
        assertThrows(SecurityException.class, () -> call("settings", null));
        shadowOf(app.getPackageManager()).setPackagesForUid(12345, SettingsProvider.TARGET);
        assertEquals(4, call("settings", null).getInt("count"));
        // An unknown method name is refused.
        assertThrows(IllegalArgumentException.class, () -> call("other", null));
    }
}
