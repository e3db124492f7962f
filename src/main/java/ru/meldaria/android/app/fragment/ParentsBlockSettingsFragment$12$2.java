/*
 * Completion callback for the camera-choice request; when onInvocationDone fires it ignores the
 * invocation and calls restoreRadioButtons on the owning $12 listener.
 */
package ru.meldaria.android.app.fragment;

import org.jupnp.model.action.ActionInvocation;

import ru.meldaria.android.app.upnp.ActionInvocationProcessor;

final 
class ParentsBlockSettingsFragment$12$2 implements ActionInvocationProcessor.InvocationCallback {
final 
ParentsBlockSettingsFragment$12 outer;
ParentsBlockSettingsFragment$12$2(ParentsBlockSettingsFragment$12 outer) {this.outer=outer;}

@Override
public final 
void 
onInvocationDone(ActionInvocation invocation) 
{
outer.restoreRadioButtons();}}
