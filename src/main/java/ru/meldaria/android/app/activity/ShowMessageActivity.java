/*
 * Shows a modal message that arrives as intent extras. onCreate reads the message text, an
 * optional preference key, optional link text and optional yes and no click handlers from the
 * launching intent, and then sets up the screen. Without a message the activity finishes. A
 * preference key adds a checkbox that saves its state under that key. Link text opens a URI when
 * tapped. The yes and no buttons appear only when both handlers are given; otherwise a single OK
 * button is shown. Every button closes the screen after running its handler.
 */
package ru.meldaria.android.app.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.Serializable;

import mobi.melmevia.bm.R;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.app.image.ClickListener;
import ru.meldaria.android.app.image.LocalizedText;
import ru.meldaria.android.util.FormatUtils;

public class ShowMessageActivity extends BaseActivity {

    protected static final String TAG = FormatUtils.logTag(ShowMessageActivity.class);

    @Override
    protected void onStart() {
        super.onStart();
        // NOSENSOR stops the device's orientation sensor from rotating the screen while the
        // message is open.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.show_message_screen);

        Intent i = getIntent();
        final CharSequence err = i.getCharSequenceExtra("$notification-message$");
        final String prefKey = i.getStringExtra("$notification-message-pref-key$");
        final LocalizedText text = (LocalizedText) i.getSerializableExtra("$notification-active-text$");
        // The extras are set to null on the activity's own intent after they are read, so a later
        // getIntent() finds no message and takes the finish branch.
        if (err != null) {
            // clear the notification extras from the intent
            i.putExtra("$notification-message-pref-key$", (String) null);
            i.putExtra("$notification-message$", (CharSequence) null);
            i.putExtra("$notification-active-text$", (Serializable) null);

            TextView message = (TextView) findViewById(R.id.message_text);

            // Html.fromHtml turns the trailing <br/> into a line break after the title. The
            // message is appended as a CharSequence, so any spans it carries stay in the builder.
            final String alertTitle = getResources().getString(R.string.modal_alert_title) + "<br/>";
            final SpannableStringBuilder fullMessageText = new
                    SpannableStringBuilder(Html.fromHtml(alertTitle));

            fullMessageText.append(err);
            message.setText(fullMessageText);
        } else {
            // finish() does not stop onCreate, so the setup below still runs even when there is no
            // message; that setup must not depend on err.
            finish();
        }

        final View okButton = findViewById(R.id.show_message_screen_$ok$_button);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // The checkbox is made visible only when a preference key is given. Each change of its
        // checked state stores the new value under that key through the application's saveBoolean.
        if (prefKey != null) {
            CheckBox checkBox = (CheckBox) findViewById(R.id.message_readed_checkbox);
            checkBox.setText(Html.fromHtml(getString(R.string.do_not_show_this_message_again)));
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final MeldariaApplication app = (MeldariaApplication) getApplicationContext();
                    app.saveBoolean(prefKey, isChecked);
                }
            });
        }
        // The label comes from text.resolve(this). A tap opens the title as a URI, and if no
        // activity can handle that, it opens the subtitle as a URI instead.
        if (text != null) {
            TextView urlText = (TextView) findViewById(R.id.active_text);
            urlText.setText(text.resolve(this));
            urlText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(text.getTitle())));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(text.getSubtitle())));
                    }
                }
            });
            urlText.setVisibility(View.VISIBLE);
        }

        // The yes and no handlers are Serializable extras. Each button's listener runs its handler
        // and then closes the screen.
        final View yesButton = findView(R.id.show_message_screen_$yes$_button);
        final ClickListener yesButtonClick =
                (ClickListener) i.getSerializableExtra("$notification-yes-button$");
        if (yesButtonClick != null) {
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    yesButtonClick.onClick(v);
                    finish();
                }
            });
        } else {
            yesButton.setVisibility(View.GONE);
        }

        final View noButton = findView(R.id.show_message_screen_$no$_button);
        final ClickListener noButtonClick =
                (ClickListener) i.getSerializableExtra("$notification-no-button$");
        if (noButtonClick != null) {
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    noButtonClick.onClick(v);
                    finish();
                }
            });
        } else {
            noButton.setVisibility(View.GONE);
        }

        // The yes/no pair is shown only when both handlers exist. Otherwise OK is shown and both
        // are hidden, even one that got a listener above. For example, with only a yes handler,
        // yes is wired but hidden here, and OK remains.
        if (yesButtonClick == null || noButtonClick == null) {
            okButton.setVisibility(View.VISIBLE);
            yesButton.setVisibility(View.GONE);
            noButton.setVisibility(View.GONE);
        } else {
            okButton.setVisibility(View.GONE);
            yesButton.setVisibility(View.VISIBLE);
            noButton.setVisibility(View.VISIBLE);
        }
    }

}
