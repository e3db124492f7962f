/*
 * Click handler for the clear-history button that computes a cutoff one day before now and hands
 * the pruning to a background task, so only events older than 24 hours are removed.
 */
package ru.meldaria.android.app.fragment;

import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import ru.meldaria.android.app.history.HistoryDatabase;

final 
class ParentsBlockSettingsFragment$1 implements View.OnClickListener {
final 
ParentsBlockSettingsFragment fragment;
ParentsBlockSettingsFragment$1(ParentsBlockSettingsFragment fragment, TextView textView, HistoryDatabase database) {this.fragment=fragment;this.textView=textView;this.database=database;}

final 
TextView textView;
final 
HistoryDatabase database;

@Override
public final 
void 
onClick(View v) 
{
// The cutoff is fixed on the UI thread at click time, e.g. a click at t ms deletes events before t
// − 86,400,000.
final long moment = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
fragment.getApp().executeInBackground(new ParentsBlockSettingsFragment$1$1(this, moment));}}
