/*
 * Invocation callback for the debug-mode request: when onInvocationDone runs, it asks the listener
 * to flip the toggle back and ignore the echo of that flip.
 */
package ru.meldaria.android.app.fragment;

import org.jupnp.model.action.ActionInvocation;

import ru.meldaria.android.app.upnp.ActionInvocationProcessor.InvocationCallback;

final class ParentsBlockSettingsFragment$24$2 implements InvocationCallback {
	final ParentsBlockSettingsFragment$24 parent;
	ParentsBlockSettingsFragment$24$2(ParentsBlockSettingsFragment$24 parent) {
		this.parent = parent;
	}
	@Override
	public final void onInvocationDone(ActionInvocation invocation) {
		parent.revertCheckedState();
	}
}
