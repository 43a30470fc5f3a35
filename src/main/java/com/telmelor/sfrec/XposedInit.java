/*
 * Hooks Application.attach in the target package's main process to set up, once per process, a
 * preferences cache, a shelf-recommendation component, a background worker thread, a per-activity
 * splash skipper and a broadcast command channel. Settings always pass through apply, which clamps
 * the count and writes the values back to the cached preferences. Shelf reload, write and restore
 * run on the worker thread, through posted tasks or the receiver's handler. The supported flag
 * comes from the installed versionCode and gates the splash and shelf hooks, so on any other build
 * only settings are stored.
 */
package com.telmelor.sfrec;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.IdentityHashMap;

public final class XposedInit implements IXposedHookLoadPackage {
    private static final String TAG = "SFPurify";
    // versionCode of the client build the hooks are written for
    private static final int SUPPORTED = 5296;
    /**
     * Volatile because apply can write it on the worker thread while onActivityResumed reads it on
     * the main thread.
     */
    static volatile boolean skipSplash;

    /**
     * Keyed by activity instance rather than equals, so each live activity owns exactly one
     * running skip until it pauses or is destroyed.
     */
    private final IdentityHashMap<Activity, SplashSkip> skips = new IdentityHashMap<>();
    private ShelfRecommendations shelf;
    private SharedPreferences cached;
    private Handler worker;
    private boolean supported;

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lp) {
        // Secondary processes of the same package share the package name but not the process name,
        // so they get no hooks.
        if (!SettingsProvider.TARGET.equals(lp.packageName) || !lp.packageName.equals(lp.processName)) return;
        XposedHelpers.findAndHookMethod(Application.class, "attach", Context.class, new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                try {
                    attach((Application) param.thisObject);
                } catch (Throwable failure) {
                    Log.w(TAG, "Could not initialize module", failure);
                }
            }
        });
    }

    private void attach(Application app) throws Exception {
        // shelf doubles as the already-attached marker, so a repeated attach call does not
        // register callbacks or receivers twice.
        if (shelf != null) return;
        supported = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode == SUPPORTED;
        cached = SettingsProvider.prefs(app);
        shelf = new ShelfRecommendations(app, cached);
        // Startup uses the cached values; the provider call on first activity creation may replace
        // them later.
        apply(SettingsProvider.settings(cached));
        HandlerThread thread = new HandlerThread("SF bookshelf");
        thread.start();
        worker = new Handler(thread.getLooper());
        if (supported) {
            try {
                shelf.install(app.getClassLoader());
            } catch (Throwable failure) {
                Log.w(TAG, "Shelf response hook unavailable", failure);
            }
        }

        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Only the first created activity fetches live settings and schedules shelf work.
            boolean initialized;

            @Override public void onActivityCreated(Activity activity, Bundle state) {
                if (initialized) return;
                initialized = true;
                try {
                    // Current cached settings go along as extras; a null reply or a thrown
                    // exception keeps what was last applied.
                    Bundle live = app.getContentResolver().call(SettingsProvider.URI, "settings", null, SettingsProvider.settings(cached));
                    if (live != null) apply(live);
                } catch (RuntimeException failure) {
                    Log.w(TAG, "Using last applied settings", failure);
                }
                if (supported) splash(activity);
                if (supported) worker.post(() -> {
                    try {
                        if (shelf.enabled) {
                            shelf.reload();
                            shelf.write(false);
                        } else {
                            shelf.restore();
                        }
                    } catch (Exception failure) { Log.w(TAG, "Shelf cache unavailable", failure); }
                });
            }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {
                // A new skip is created on every matching resume; the pause below stops and
                // removes it.
                if (skipSplash && SplashSkip.matches(activity)){ SplashSkip skip=new SplashSkip(activity); skips.put(activity,skip); skip.start(); }
            }
            @Override public void onActivityPaused(Activity activity) { SplashSkip skip=skips.remove(activity); if(skip!=null)skip.stop(); }
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            // Reuses the pause cleanup; remove returns null once the entry is gone, so stop runs
            // at most once per skip.
            @Override public void onActivityDestroyed(Activity activity) { onActivityPaused(activity); }
        });

        BroadcastReceiver control = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                try {
                    // Snapshot taken before apply so the comparison below sees what the settings
                    // bundle changed.
                    boolean oldEnabled=shelf.enabled; int oldCount=shelf.count;
                    Bundle values = intent.getBundleExtra("settings");
                    if (values != null) apply(values);
                    String command=intent.getStringExtra("cmd");
                    // the shelf is rebuilt on explicit commands or when its settings changed
                    boolean configChanged=shelf.enabled!=oldEnabled||shelf.count!=oldCount||"sync".equals(command);
                    // Example: count 4 becomes 6 with no command, so configChanged is true and the
                    // shelf is rewritten with write(false), reloading only if it is empty;
                    // "refresh" alone writes with true without a reload.
                    boolean changed = supported && (configChanged || "refresh".equals(command));
                    boolean ok = true;
                    if (changed) if (shelf.enabled) {if("sync".equals(command)||shelf.size()==0)shelf.reload(); ok = shelf.write("refresh".equals(command));}
                    else shelf.restore();
                    Bundle result = new Bundle();
                    result.putInt("size", shelf.size());
                    result.putBoolean("supported", supported);
                    result.putBoolean("ok", ok);
                    // Result code and extras only reach the sender when the broadcast is ordered.
                    setResult(Activity.RESULT_OK, null, result);
                } catch (Exception failure) {
                    Log.w(TAG, "Module command failed", failure);
                    setResultCode(Activity.RESULT_CANCELED);
                }
            }
        };
        IntentFilter filter=new IntentFilter(SettingsProvider.ACTION);
        // Android 13 and later demand an explicit export flag; both branches require the sender
        // permission and deliver onReceive on the worker thread.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)app.registerReceiver(control,filter,SettingsProvider.PERMISSION,worker,Context.RECEIVER_EXPORTED);
        else app.registerReceiver(control,filter,SettingsProvider.PERMISSION,worker);
        Log.i(TAG,"Main process attached, supported="+supported);
    }

    private void apply(Bundle values) {
        // Runtime flags are forced off on unsupported builds, but the cache keeps the raw
        // requested values.
        skipSplash = supported && values.getBoolean("splash", true);
        shelf.enabled = supported && values.getBoolean("enabled", true);
        // Clamped to 1..10: 0 becomes 1, 15 becomes 10, and a missing key gives 4.
        shelf.count = Math.max(1, Math.min(10, values.getInt("count", 4)));
        cached.edit().putBoolean("splash", values.getBoolean("splash", true)).putBoolean("enabled", values.getBoolean("enabled", true)).putInt("count", shelf.count).apply();
    }

    private void splash(Activity first) {
        // A failure is only logged; the resume-time SplashSkip still acts whenever skipSplash is
        // set.
        try { SplashSkip.installColdStart(first.getClassLoader()); }
        catch (Throwable failure) { Log.w(TAG, "Using splash skip control", failure); }
    }

}
