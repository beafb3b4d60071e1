/*
 * Dialog bound to a BestFragment, built with its context and theme, that routes key presses, back,
 * the home/up item and menu selections to the fragment and mirrors titles into the support action
 * bar when one exists.
 */
package com.ixvoro.android.kit.view;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.Toolbar;

public class BestDialog extends AppCompatDialog implements DialogInterface.OnKeyListener {

    private BestFragment fragment;

    public BestDialog(BestFragment fragment){
        // The fragment is dereferenced here, so a null fragment throws; the later null checks only
        // guard the field.
        super(fragment.getContext(), fragment.getTheme());
        this.fragment = fragment;
        setOnKeyListener(this);
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.setTitle(titleId);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.setTitle(title);
        }
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }

    public void setSupportActionBar(Toolbar toolbar) {
        // Only the first toolbar is installed; once an action bar exists, later calls are ignored.
        if(getSupportActionBar()==null) {
            getDelegate().setSupportActionBar(toolbar);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        ActionBar actionBar = getSupportActionBar();
        // With up display enabled, home finishes the fragment unless its onBackPressed consumes
        // the event; if it does, the item falls through to onOptionsItemSelected below.
        if(item.getItemId() == android.R.id.home && actionBar!=null && (actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0) {
            if(fragment!=null && !fragment.onBackPressed()){
                fragment.finish();
                return true;
            }
        }
        // Menu items reach the fragment only when an action bar exists.
        if(actionBar!=null) {
            if (fragment != null && fragment.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN is passed on; key-up events and a false result from the fragment leave
        // the dialog's default handling, such as cancel on back, in place.
        if(fragment!=null && event!=null && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return fragment.onBackPressed();
            }
            return fragment.onKeyDown(keyCode, event);
        }
        return false;
    }
}
