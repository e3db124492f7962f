/*
 * Invocation callback passed with the camera request; when the processor calls onInvocationDone,
 * it asks the radio listener to post a revert of the camera radios.
 */
package ru.meldaria.android.app.fragment;

import org.jupnp.model.action.ActionInvocation;

import ru.meldaria.android.app.upnp.ActionInvocationProcessor.InvocationCallback;

final class ParentsBlockSettingsFragment$21$2 implements InvocationCallback {
	final ParentsBlockSettingsFragment$21 parent;
	ParentsBlockSettingsFragment$21$2(ParentsBlockSettingsFragment$21 parent) {
		this.parent = parent;
	}
	@Override
	public final void onInvocationDone(ActionInvocation invocation) {
		parent.revertRadio();
	}
}
