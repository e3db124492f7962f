/*
 * Runs on the UI thread once the alert number was accepted: resets the field to the normal font
 * color, persists the number and that color, then notifies settings listeners.
 */
package ru.meldaria.android.app.fragment;

import mobi.melmevia.bm.R;

final class ParentsBlockSettingsFragment$10$1$1 implements Runnable {
final 
ParentsBlockSettingsFragment$10$1 outer;
ParentsBlockSettingsFragment$10$1$1(ParentsBlockSettingsFragment$10$1 outer) {this.outer=outer;}

@Override
public final 
void 
run() 
{
int color = outer.outer.fragment.getResources().getColor(R.color.settings_screen_edit_text_font_color);
outer.outer.text.setTextColor(color);
// Saves the number captured when the request was sent, not the field's current text.
outer.outer.fragment.getApp().saveString("$settings-activity-alert-phone-number$", outer.phoneNumber);
outer.outer.fragment.getApp().saveInt("$settings-activity-alert-phone-number-text-color$", color);
outer.outer.fragment.getApp().notifySettingsChanged();}}
