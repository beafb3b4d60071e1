/*
 * Base activity that hands its content and events to a BestFragment, taken from getBestFragment
 * or, failing that, LogView.of; with neither, the activity finishes right after creation. The
 * locale from BestKit is applied in attachBaseContext and copied again into any override
 * configuration so it is not lost. Back, key, up, new-intent and activity-result events reach the
 * fragment first, with the framework's default handling used when it declines.
 */
package com.ixvoro.android.kit.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvoro.android.kit.core.BestKit;
import com.ixvoro.android.kit.view.develop.LogView;

import java.util.Locale;

public class BestActivity extends AppCompatActivity {

    private BestFragment bestFragment;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(BestKit.get().apk().setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // attach runs before super.onCreate and addView after it, so the fragment is bound to this
        // activity before the framework's creation steps and its view is added once they finish.
        bestFragment = getBestFragment();
        if(bestFragment == null) {
            bestFragment = LogView.of(this);
        }
        if(bestFragment == null) {
            // super.onCreate must still be called before finishing, since the framework throws
            // when an Activity skips it.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        bestFragment.attach(this);
        super.onCreate(savedInstanceState);
        bestFragment.addView(this);
    }

    protected BestFragment getBestFragment() {
        return BestFragment.get(this);
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Copies the base context's locale into the override so the override does not replace the
        // locale set in attachBaseContext; the Locale is cloned so the two configurations do not
        // share one instance.
        if (overrideConfiguration != null) {
            Configuration baseConfig = getBaseContext().getResources().getConfiguration();
            if(BestKit.get().phone().isAndroidN()) {
                overrideConfiguration.setLocales(baseConfig.getLocales());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                overrideConfiguration.setLocale(baseConfig.locale != null ? (Locale) baseConfig.locale.clone() : null);
            } else {
                overrideConfiguration.locale = baseConfig.locale != null ? (Locale) baseConfig.locale.clone() : null;
            }
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    public void onBackPressed() {
        // The fragment returns true when it consumed the back press; otherwise the default back
        // handling runs.
        if(bestFragment == null || !bestFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return (bestFragment!=null && bestFragment.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(bestFragment!=null){
            bestFragment.onNewIntent(intent);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation is treated as a back press and always reported as handled.
        onBackPressed();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(bestFragment!=null){
            bestFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
