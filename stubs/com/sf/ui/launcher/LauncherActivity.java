// Stand-in for the target app's launcher: Q(ow.a) would request a splash ad, F() moves on, and a
// clickable "跳过 5" control skips the splash.
package com.sf.ui.launcher;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.anythink.splashad.api.ATSplashAdListener;

public class LauncherActivity extends Activity implements ATSplashAdListener {
    /** The splash ad request that Q made, if any. */
    public ow.a adRequest;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        TextView skip = new TextView(this);
        skip.setText("跳过 5");
        skip.setOnClickListener(view -> F());
        root.addView(skip);
        setContentView(root);
    }

    void Q(ow.a request) {
        adRequest = request;
    }

    void F() {
        finish();
    }
}
