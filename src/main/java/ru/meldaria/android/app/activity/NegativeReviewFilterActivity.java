/*
 * Asks a user who gave a low rating whether to reconsider, offering to open the store page, to
 * e-mail the complaint, or to postpone the screen. Every button handler registered in onCreate
 * ends with finish(), so each choice closes the screen; some first start another activity or write
 * preferences through MeldariaApplication. The typed reason, the contact e-mail and the checkbox
 * state are written to application storage in onDestroy, so they are kept whichever button closed
 * the screen.
 */
package ru.meldaria.android.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Date;

import mobi.melmevia.android.util.EmailSender;
import mobi.melmevia.bm.R;

import ru.meldaria.android.app.MeldariaApplication;

/**
 * Экран уточнения о текущей оценки приложения в Play Market 
 * 
 */
public class NegativeReviewFilterActivity extends BaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.negative_review_filter_screen);
        
        // This button, the underlined reference text and button3 share the same behaviour: a VIEW
        // intent for the application's store page in a new task, then finish() so that going back
        // does not return to this screen.
        View buttonYes = findView(R.id.negative_review_filter_$yes$_button);
        buttonYes.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public final void onClick(final View v) {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                goToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=mobi.melmevia.bm"));
                startActivity(goToMarket);
                finish();
            }
        });
        // Closes without writing anything itself, as button2 does; the entered text is still
        // stored by onDestroy.
        View buttonNo = findView(R.id.negative_review_filter_$no$_button);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public final void onClick(final View v) {
                finish();
            }
        });
        // Kept final because the send handler reads it at click time, so the mail body is whatever
        // the field holds when the button is pressed, possibly empty.
        final TextView reasonView = findView(R.id.negative_review_filter_$negative_reason$_text_view);
        View buttonScreen3Positive = findView(R.id.negative_review_filter_$screen3_positive$_button);
        buttonScreen3Positive.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public final void onClick(final View v) {
                String body = reasonView.getText().toString();
                // EmailSender gets this activity as context, a fixed recipient and subject, and
                // the typed reason as body; finish() follows as soon as the call returns.
                EmailSender.send(NegativeReviewFilterActivity.this,
                        "Feedback Desk <feedback@mail.example>", "Baby monitor issue:", body);
                finish();
            }
        });
        final TextView emailView = findView(R.id.negative_review_filter_$email$_edit_text);
        final CheckBox checkBoxView = findView(R.id.negative_review_filter_$email_warn$_check_box);
        // INVISIBLE rather than GONE keeps the e-mail field's space in the layout, so ticking the
        // box does not shift the views below; the field's text is kept either way.
        checkBoxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (isChecked) {
                    emailView.setVisibility(View.VISIBLE);
                } else {
                    emailView.setVisibility(View.INVISIBLE);
                }
            }
        });
        TextView messageView = findView(R.id.negative_review_filter_$message1$_text_view);
        // The message resource is a format template, and the application title is substituted into
        // its placeholder.
        String messageStr = getString(R.string.negative_review_filter_$message1$, getString(R.string.application_title));
        messageView.setText(messageStr);
        
        TextView reference = findView(R.id.negative_review_filter_$reference0$_text_view);
        // Wrapping the resource text in u tags and passing it through Html.fromHtml shows it
        // underlined, marking it as tappable.
        reference.setText(Html.fromHtml("<u>" + getString(R.string.negative_review_filter_$reference0$) + "</u>"));
        reference.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public final void onClick(final View v) {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                goToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=mobi.melmevia.bm"));
                startActivity(goToMarket);
                finish();
            }
        });
        
        Button button1 = findView(R.id.negative_review_filter_$button1$_button);
        // Button labels are parsed as HTML, so markup inside these string resources is rendered
        // rather than shown literally.
        button1.setText(Html.fromHtml(getString(R.string.negative_review_filter_$button1$)));
        button1.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public final void onClick(final View v) {
                // The stored installation-touch time defaults to now, which makes delta 0 when
                // nothing was saved, and a timestamp in the future is clamped to 0. The saved
                // timeout is delta plus MainActivity.ONE_DAY_MILLIS: for a timestamp 3600000 ms
                // old it is 3600000 + ONE_DAY_MILLIS, so it is counted from the installation-touch
                // time and reaches one day past the moment of the click.
                Date installationTouchTimestamp = ((MeldariaApplication) getApplicationContext()).loadDate(
                        "$installation-touch-timestamp$", new Date());
                long delta = System.currentTimeMillis() - installationTouchTimestamp.getTime();
                if (delta < 0) {
                    delta = 0;
                }
                // Отложить следующий показ экрана
                ((MeldariaApplication) getApplicationContext()).saveLong("$show-negative-review-filter-timeout$",
                        delta + MainActivity.ONE_DAY_MILLIS);
                // Скрыть после первоначального показа
                ((MeldariaApplication) getApplicationContext())
                        .saveBoolean("$not-showed-negative-review-filter$", true);
                finish();
            }
        });
        Button button2 = findView(R.id.negative_review_filter_$button2$_button);
        button2.setText(Html.fromHtml(getString(R.string.negative_review_filter_$button2$)));
        button2.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public final void onClick(final View v) {
                finish();
            }
        });
        Button button3 = findView(R.id.negative_review_filter_$button3$_button);
        button3.setText(Html.fromHtml(getString(R.string.negative_review_filter_$button3$)));
        button3.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public final void onClick(final View v) {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                goToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=mobi.melmevia.bm"));
                startActivity(goToMarket);
                finish();
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        // The views are looked up again rather than kept in fields, and the values are saved
        // before super.onDestroy() runs.
        final TextView reasonView = findView(R.id.negative_review_filter_$negative_reason$_text_view);
        final TextView emailView = findView(R.id.negative_review_filter_$email$_edit_text);
        final CheckBox checkBoxView = findView(R.id.negative_review_filter_$email_warn$_check_box);
        ((MeldariaApplication) getApplicationContext()).saveString("$low-rate-negative-reason$",
                reasonView.getText().toString());
        ((MeldariaApplication) getApplicationContext()).saveString("$low-rate-email$",
                emailView.getText().toString());
        ((MeldariaApplication) getApplicationContext()).saveBoolean("$low-rate-email-warn$",
                checkBoxView.isChecked());
        super.onDestroy();
    }
}
