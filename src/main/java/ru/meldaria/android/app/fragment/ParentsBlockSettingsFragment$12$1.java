/*
 * Success callback for the front-camera choice: it stores 1 under the camera-for-motion-detection
 * key, the value updateCameraRadio maps to the front radio button.
 */
package ru.meldaria.android.app.fragment;

import ru.meldaria.android.app.upnp.ActionInvocationProcessor;

final 
class ParentsBlockSettingsFragment$12$1 implements ActionInvocationProcessor.ResultCallback {
final 
ParentsBlockSettingsFragment$12 outer;
ParentsBlockSettingsFragment$12$1(ParentsBlockSettingsFragment$12 outer) {this.outer=outer;}

@Override
public final 
void 
onValue(Object value) 
{
outer.fragment.getApp().saveInt("$camera-for-motion-detection$", 1);}}
