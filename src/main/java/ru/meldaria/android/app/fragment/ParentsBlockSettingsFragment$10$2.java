/*
 * Completion callback passed with the result callback; when onInvocationDone fires it calls
 * revertAlertNumberText, which flags the field red and saves its text.
 */
package ru.meldaria.android.app.fragment;

import org.jupnp.model.action.ActionInvocation;

import ru.meldaria.android.app.upnp.ActionInvocationProcessor;

final class ParentsBlockSettingsFragment$10$2 implements ActionInvocationProcessor.InvocationCallback {
final 
ParentsBlockSettingsFragment$10 outer;
ParentsBlockSettingsFragment$10$2(ParentsBlockSettingsFragment$10 outer) {this.outer=outer;}

@Override
public final 
void 
onInvocationDone(ActionInvocation invocation) 
{
outer.revertAlertNumberText();}}
