/*
 * Shows the settings layout with an OK button that closes it, and hides that button while the soft
 * keyboard appears to be open. A global layout listener compares the root view's height with the
 * content container's, and a hidden EditText takes focus whenever no visible field should hold it.
 */
package ru.meldaria.android.app.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;

import mobi.melmevia.bm.R;

import ru.meldaria.android.util.FormatUtils;

public class SettingsActivity extends BaseActivity {
    protected static final String logTag = FormatUtils.logTag(SettingsActivity.class);

    @Override
    protected void onStart() {
        super.onStart();
        // Focus moves to the hidden EditText on every start, so no visible field starts focused;
        // the orientation is then fixed to ignore the sensor.
        View view = findView(R.id.settings_screen_$hide_focus$_edit_text);
        view.requestFocus();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_screen);
        final EditText hideFocusView = findView(R.id.settings_screen_$hide_focus$_edit_text);
        final View okLayout = findView(R.id.settings_screen_$ok_button$_linear_layout);
        Button okButton = findView(R.id.settings_screen_$positive$_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public final void onClick(final View v) {
                finish();
            }
        });
        // Скрывать кнопку OK, пока видна экранная клавиатура
        final View contentView = findView(R.id.settings_screen_$container$_relative_layout);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    
                    @Override
                    public final void onGlobalLayout() {
                        // For a root of 1920 px and a container of 1100 px, heightDiff is 820,
                        // over 100, so the OK layout is hidden. At exactly 100 neither branch runs
                        // and visibility stays as it was; below 100 the layout reappears and focus
                        // returns to the hidden field.
                        int heightDiff = contentView.getRootView().getHeight() - contentView.getHeight();
                        if (heightDiff > 100) {
                            okLayout.setVisibility(View.INVISIBLE);
                        }
                        if (heightDiff < 100) {
                            okLayout.setVisibility(View.VISIBLE);
                            hideFocusView.requestFocus();
                        }
                    }
                });
        // Returning true consumes touches that reach the OK layout itself so they do not pass to
        // views behind it; the button inside still gets its own clicks.
        okLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public final boolean onTouch(final View v, final MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back closes the screen and is reported as handled; other keys go to the superclass,
        // which decides whether they were handled.
        boolean handled = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK: {
            handled = true;
            finish();
            break;
        }
        default:
            handled = super.onKeyDown(keyCode, event);
            break;
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
