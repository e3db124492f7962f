/*
 * Background task that deletes history events older than the captured cutoff, then posts $1$1$1 to
 * the label so the size text is refreshed on the UI thread.
 */
package ru.meldaria.android.app.fragment;

final class ParentsBlockSettingsFragment$1$1 implements Runnable {
final 
ParentsBlockSettingsFragment$1 outer;
ParentsBlockSettingsFragment$1$1(ParentsBlockSettingsFragment$1 outer, long cutoff) {this.outer=outer;this.cutoff=cutoff;}

final 
long cutoff;

@Override
public final 
void 
run() 
{
outer.fragment.getApp().getHistoryDatabase().deleteEventsBefore(cutoff);
outer.textView.post(new ParentsBlockSettingsFragment$1$1$1(this));}}
