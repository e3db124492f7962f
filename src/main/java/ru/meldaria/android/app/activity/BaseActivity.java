/*
 * Base for the app's fragment activities: it adds a typed view lookup and a soft-keyboard toggle,
 * and it reports each activity start to the shared analytics tracker, which it gets from the
 * application context.
 */
package ru.meldaria.android.app.activity;

import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.InputMethodManager;

import org.mivetra.Clog;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.image.AnalyticsTracker;
import ru.meldaria.android.util.FormatUtils;

public abstract class BaseActivity extends FragmentActivity {

    private static final String TAG = FormatUtils.logTag(BaseActivity.class);

    /**
     * Returns the view with the given id as whatever type the caller expects; a ClassCastException
     * caught here is logged through Clog.wtf and then rethrown.
     */
    protected final <T> T findView(int id) {
        try {
            return (T) findViewById(id);
        } catch (ClassCastException ex) {
            Clog.wtf(TAG, ex);
            throw ex;
        }
    }

    public final void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // toggleSoftInput hides the keyboard if it is showing and otherwise shows it with the
        // SHOW_IMPLICIT flag.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.getInstance((MeldariaApplication) getApplicationContext());
        AnalyticsTracker.noOp();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start; the cast requires the application context to be a
        // MeldariaApplication.
        AnalyticsTracker.getInstance((MeldariaApplication) getApplicationContext()).trackActivityStart(this);
    }
}
