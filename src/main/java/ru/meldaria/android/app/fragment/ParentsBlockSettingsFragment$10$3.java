/*
 * UI-thread step that flags the alert-number field: it blinks it with the shared animation, turns
 * the text red, persists the current text with red as its stored color, then notifies settings
 * listeners.
 */
package ru.meldaria.android.app.fragment;

import android.graphics.Color;

final class ParentsBlockSettingsFragment$10$3 implements Runnable {
final 
ParentsBlockSettingsFragment$10 outer;
ParentsBlockSettingsFragment$10$3(ParentsBlockSettingsFragment$10 outer) {this.outer=outer;}

@Override
public final 
void 
run() 
{
String phoneNumber = outer.text.getText().toString();
outer.text.startAnimation(outer.animation);
outer.text.setTextColor(Color.RED);
outer.fragment.getApp().saveString("$settings-activity-alert-phone-number$", phoneNumber);
outer.fragment.getApp().saveInt("$settings-activity-alert-phone-number-text-color$", Color.RED);
outer.fragment.getApp().notifySettingsChanged();}}
