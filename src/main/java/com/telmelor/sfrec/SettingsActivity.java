/*
 * The module app's own screen, opened from the launcher and from the Xposed manager. It keeps the
 * settings in SettingsProvider.prefs, so the provider answers what is set here, and sends every
 * change to the target app as the ordered command broadcast; the answer fills the status and pool.
 */
package com.telmelor.sfrec;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Builds its views in code as one vertical list with a fixed child order: 1 is the splash switch,
 * 9 the pool count and 13 the status. The screen's tests read those indexes, so inserting or
 * moving a row shifts them.
 */
public final class SettingsActivity extends Activity {
    private SharedPreferences prefs;
    private LinearLayout list;
    private TextView shelfHint;
    private TextView pool;
    /**
     * Rewritten by send and by show, so it must be assigned before any send runs; that is why the
     * first send comes at the end of onCreate.
     */
    private TextView status;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = SettingsProvider.prefs(this);
        // Read once to seed the widgets; later changes go straight to prefs.
        Bundle current = SettingsProvider.settings(prefs);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, rounded: at density 2.0 this is 32.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        list.setPadding(padding, padding, padding, padding);

        text(R.string.launch_group);
        toggle(R.string.skip_splash, "splash", current.getBoolean("splash"));
        text(R.string.skip_hint);

        text(R.string.shelf_group);
        toggle(R.string.shelf_title, "enabled", current.getBoolean("enabled"));
        // Kept in a field so the shelf switch's listener can swap the hint.
        shelfHint = text(current.getBoolean("enabled") ? R.string.shelf_hint : R.string.shelf_off);
        text(R.string.count_title);
        NumberPicker count = new NumberPicker(this);
        count.setMinValue(1);
        count.setMaxValue(10);
        // The value is set before the listener is attached, so building the screen sends nothing.
        count.setValue(current.getInt("count"));
        count.setOnValueChangedListener((picker, old, value) -> {
            prefs.edit().putInt("count", value).apply();
            send(null, R.string.applied);
        });
        list.addView(count);
        text(R.string.pool);
        pool = text(R.string.checking);
        // As the tests show, sync reloads the shelf while refresh only reshuffles the books
        // already loaded.
        button(R.string.sync, view -> send("sync", R.string.applied));
        button(R.string.refresh, view -> send("refresh", R.string.applied));

        text(R.string.host_group);
        status = text(R.string.checking);
        button(R.string.open_target, view -> {
            // Null when the target is not installed or has no launcher entry; then only the status
            // changes.
            Intent launch = getPackageManager().getLaunchIntentForPackage(SettingsProvider.TARGET);
            if (launch == null) status.setText(R.string.missing_app);
            else startActivity(launch);
        });

        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
        // One send on open, so a good answer shows the connected text and the pool size.
        send(null, R.string.connected);
    }

    /**
     * Appends to list, so call order is row order.
     */
    private TextView text(int text) {
        TextView view = new TextView(this);
        view.setText(text);
        list.addView(view);
        return view;
    }

    private void toggle(int title, String key, boolean checked) {
        Switch view = new Switch(this);
        view.setText(title);
        // Checked before the listener is attached, so the initial state triggers no save or send.
        view.setChecked(checked);
        view.setOnCheckedChangeListener((button, on) -> {
            prefs.edit().putBoolean(key, on).apply();
            if ("enabled".equals(key)) shelfHint.setText(on ? R.string.shelf_hint : R.string.shelf_off);
            send(null, R.string.applied);
        });
        list.addView(view);
    }

    private void button(int title, View.OnClickListener listener) {
        Button view = new Button(this);
        view.setText(title);
        view.setOnClickListener(listener);
        list.addView(view);
    }

    /** Sends the settings, and cmd when given, to the target; success is the status shown on an answer. */
    private void send(String cmd, int success) {
        try {
            // Checked first so a missing target gets its own text; otherwise no receiver would
            // answer and the disconnected text would show.
            getPackageManager().getPackageInfo(SettingsProvider.TARGET, 0);
        } catch (PackageManager.NameNotFoundException missing) {
            status.setText(R.string.missing_app);
            return;
        }
        status.setText(R.string.checking);
        Intent intent = new Intent(SettingsProvider.ACTION)
                .setPackage(SettingsProvider.TARGET)
                .putExtra("settings", SettingsProvider.settings(prefs));
        if (cmd != null) intent.putExtra("cmd", cmd);
        // The initial code stays when no receiver answers; the receiver answers RESULT_CANCELED
        // only when its shelf work failed.
        sendOrderedBroadcast(intent, SettingsProvider.PERMISSION, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                // A null scheduler runs this on the main thread, so views can be set here; with no
                // receiver the code is still RESULT_FIRST_USER and the extras are null.
                show(getResultCode(), getResultExtras(false), success);
            }
        }, null, RESULT_FIRST_USER, null, null);
    }

    private void show(int code, Bundle answer, int success) {
        if (code == RESULT_CANCELED) {
            status.setText(R.string.cache_failed);
        } else if (code != RESULT_OK || answer == null) {
            status.setText(getString(R.string.disconnected) + "\n" + getString(R.string.offline_hint));
        } else {
            int size = answer.getInt("size");
            // The pool updates even for an unsupported target, whose answers carry size 0 in the
            // tests.
            pool.setText(getString(R.string.book_count, size));
            if (!answer.getBoolean("supported")) {
                status.setText(getString(R.string.unsupported) + "\n" + getString(R.string.version_hint));
            } else if (!answer.getBoolean("ok")) {
                status.setText(R.string.cache_failed);
            } else {
                // Example: a supported, ok answer with size 0 shows the empty-shelf text; with
                // size 2 it shows the text passed to send, connected on open or applied after a
                // change.
                status.setText(size == 0 ? R.string.empty_shelf : success);
            }
        }
    }
}
