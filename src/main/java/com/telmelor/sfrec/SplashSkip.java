/*
 * Skips the host's splash ad in two ways. installColdStart hooks a launcher method and, while
 * XposedInit.skipSplash is set, replaces it with a posted call to another launcher method, falling
 * back to the original method if that reflective call fails. Each instance attaches to a splash
 * activity's decor view as a global layout listener, searches the view tree for a visible,
 * clickable skip control by resource entry name, content description or text, and clicks it on a
 * later main-loop pass. start attaches the listener and checks once; stop detaches it. The pending
 * flag keeps more than one click from being queued at a time.
 */
package com.telmelor.sfrec;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.regex.Pattern;

final class SplashSkip implements ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = "SFPurify";
    private static final String LAUNCHER = "com.sf.ui.launcher.LauncherActivity";
    private static final Pattern LABEL =
            Pattern.compile("(?:跳过(?:广告)?|skip(?:ad)?)(?:[｜|（(]?\\d{1,2}(?:s|秒)?[)）]?)?|(?:\\d{1,2}(?:s|秒)?)跳过", Pattern.CASE_INSENSITIVE);

    static void installColdStart(ClassLoader loader) throws ReflectiveOperationException {
        Class<?> launcher = loader.loadClass(LAUNCHER);
        // Nothing is hooked unless the launcher implements this listener interface and both
        // methods return void; a missing class or method throws to the caller.
        if (!loader.loadClass("com.anythink.splashad.api.ATSplashAdListener").isAssignableFrom(launcher)) return;
        Method request = launcher.getDeclaredMethod("Q", loader.loadClass("ow.a"));
        Method finished = launcher.getDeclaredMethod("F");
        if (request.getReturnType() != Void.TYPE || finished.getReturnType() != Void.TYPE) return;
        finished.setAccessible(true);
        Handler main = new Handler(Looper.getMainLooper());
        XposedBridge.hookMethod(request, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                if (!XposedInit.skipSplash) return;
                Activity activity = (Activity) param.thisObject;
                // Cloned so the fallback call receives the arguments as they were at hook time.
                Object[] args = param.args.clone();
                boolean posted =
                        main.post(
                                () -> {
                                    // The activity may finish before the posted task runs.
                                    if (activity.isFinishing() || activity.isDestroyed()) return;
                                    try {
                                        finished.invoke(activity);
                                        Log.i(TAG, "Skipped cold splash request using host navigation");
                                    } catch (ReflectiveOperationException exception) {
                                        Log.w(TAG, "Restoring original splash request", exception);
                                        try {
                                            XposedBridge.invokeOriginalMethod(request, activity, args);
                                        } catch (Throwable error) {
                                            Log.w(TAG, "Original splash request failed", error);
                                        }
                                    }
                                });
                // The original call is suppressed only if the post succeeded; otherwise it runs
                // normally.
                if (posted) param.setResult(null);
            }
        });
    }

    private final Activity activity;
    private final View root;
    private boolean pending;

    SplashSkip(Activity activity) {
        this.activity = activity;
        root = activity.getWindow().getDecorView();
    }

    static boolean matches(Activity activity) {
        String name = activity.getClass().getName();
        return name.equals(LAUNCHER) || name.equals("com.sf.ui.ad.SfHotLauncherActivity");
    }

    void start() {
        root.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // The immediate check catches a control already laid out before the first layout callback.
        onGlobalLayout();
    }

    void stop() {
        if (root.getViewTreeObserver().isAlive()) root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        // Returns while a click is still queued, or while the root is not shown.
        if (pending || !root.isShown()) return;
        View skip = find(root);
        if (skip == null) return;
        pending = true;
        root.post(
                () -> {
                    pending = false;
                    // State is checked again because it may change between layout and the posted
                    // task; on a successful click the listener is removed, while a failed click
                    // leaves it attached so a later layout retries.
                    if (!activity.isFinishing()
                            && !activity.isDestroyed()
                            && skip.isShown()
                            && skip.isEnabled()
                            && XposedInit.skipSplash
                            && skip.performClick()) {
                        Log.i(TAG, "Splash skip control activated");
                        stop();
                    }
                });
    }

    private static boolean labelled(CharSequence text) {
        // Whitespace and Unicode separators are stripped and labels over 24 characters are
        // rejected before matching; the pattern takes a skip word with an optional one- or
        // two-digit countdown, or a countdown before the skip word, e.g. "Skip (5s)" becomes
        // "Skip(5s)" and matches.
        return text != null
                && text.length() <= 24
                && LABEL.matcher(text.toString().replaceAll("[\\s\\p{Z}]+", "")).matches();
    }

    private static View find(View view) {
        // Hidden subtrees are pruned whole.
        if (!view.isShown()) return null;
        boolean skipId = false;
        if (view.getId() != View.NO_ID) {
            try {
                // An id absent from the resources throws and is treated as not a skip id.
                skipId = view.getResources()
                    .getResourceEntryName(view.getId())
                    .toLowerCase(Locale.ROOT)
                    .contains("skip");
            } catch (Resources.NotFoundException ignored) {
                skipId = false;
            }
        }
        // A match must itself be clickable and enabled, so a non-clickable label inside a
        // clickable parent is not returned unless the parent matches on its own.
        if ((skipId
                || labelled(view.getContentDescription())
                || (view instanceof TextView && labelled(((TextView) view).getText())))
            && view.isClickable()
            && view.isEnabled()) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first search; the first match in child order wins.
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = find(group.getChildAt(index));
                if (found != null) return found;
            }
        }
        return null;
    }
}
