/*
 * Success callback for the parents-service alert-number request; it ignores the returned value and
 * posts $10$1$1 to the edit text so the recolouring and saving run on the UI thread.
 */
package ru.meldaria.android.app.fragment;

import ru.meldaria.android.app.upnp.ActionInvocationProcessor;

final class ParentsBlockSettingsFragment$10$1 implements ActionInvocationProcessor.ResultCallback {
final 
ParentsBlockSettingsFragment$10 outer;
ParentsBlockSettingsFragment$10$1(ParentsBlockSettingsFragment$10 outer, String phoneNumber) {this.outer=outer;this.phoneNumber=phoneNumber;}

final 
String phoneNumber;

@Override
public final 
void 
onValue(Object value) 
{
outer.text.post(new ParentsBlockSettingsFragment$10$1$1(this));}}
