/*
 * Checks how the module reads the target's shelf database and puts its books into the
 * recommendation part of a response body. It also checks that the shelf cache row follows the
 * shelf setting. The host helper writes the databases before the module loads.
 */
package com.telmelor.sfrec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creating any first activity after load starts the module's shelf work, which idle lets
     * finish.
     */
    private void loadAndOpenFirstActivity() throws Throwable {
        XposedHost.load("com.sfacg", "com.sfacg", 5296);
        Robolectric.buildActivity(Activity.class).create();
        XposedHost.idle();
    }

    @Test
    public void responseBodyCarriesBooksFromTheShelf() throws Throwable {
        // The other database file name is read too, and a null author does not drop a book.
        XposedHost.shelf("sf.dy.green.orm.db", new String[]{"1", "One", "c1", "A"}, new String[]{"2", "Two", "c2", null});
        loadAndOpenFirstActivity();
        String body = "{\"data\":{\"pocketCoverPush\":[{\"link\":\"ad\"}],\"novelSpecialSubject\":[]}}";
        JSONArray push = new JSONObject((String) XposedHost.string(body)).getJSONObject("data").getJSONArray("pocketCoverPush");
        assertEquals(2, push.length());
        // The ad entry is replaced by the two shelf books, whose links carry their ids.
        assertEquals(Set.of("1", "2"), Set.of(push.getJSONObject(0).getString("link"), push.getJSONObject(1).getString("link")));
        String withoutSubject = "{\"data\":{\"pocketCoverPush\":[]}}";
        // Without novelSpecialSubject the body comes back unchanged.
        assertEquals(withoutSubject, XposedHost.string(withoutSubject));
    }

    @Test
    public void olderShelfIsReadAndIncompleteRowsSkipped() {
        // Book 2 has no name and book 3 an empty cover, so only book 1 counts.
        XposedHost.shelf("sf.green.orm.db",
                new String[]{"1", "One", "c1", "A"}, new String[]{"2", null, "c2", "B"}, new String[]{"3", "Three", "", "C"});
        Bookshelf shelf = new Bookshelf(app);
        shelf.reload();
        assertEquals(1, shelf.size());
    }

    @Test
    public void firstActivityWritesCacheAndDisabledShelfRestoresIt() throws Throwable {
        XposedHost.shelf("sf.green.orm.db", new String[]{"1", "One", "c1", "A"}, new String[]{"2", "Two", "c2", "B"});
        loadAndOpenFirstActivity();
        SharedPreferences prefs = SettingsProvider.prefs(app);
        assertEquals(2, new JSONArray(XposedHost.cached()).length());
        // The cache holds both books, and the managed flag records that the module wrote it.
        assertTrue(prefs.getBoolean("managed", false));
        Bundle off = new Bundle();
        off.putBoolean("enabled", false);
        // Turning the shelf off removes both the cache row and the flag.
        XposedHost.command(off, null);
        assertNull(XposedHost.cached());
        assertFalse(prefs.contains("managed"));
    }
}
