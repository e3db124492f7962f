/*
 * Invocation callback for the keep-screen-on request: when onInvocationDone runs, it calls the
 * listener's revert, which sets the ignore flag and posts a restore.
 */
package ru.meldaria.android.app.fragment;

import org.jupnp.model.action.ActionInvocation;

import ru.meldaria.android.app.upnp.ActionInvocationProcessor.InvocationCallback;

final class ParentsBlockSettingsFragment$26$2 implements InvocationCallback {
	final ParentsBlockSettingsFragment$26 parent;
	ParentsBlockSettingsFragment$26$2(ParentsBlockSettingsFragment$26 parent) {
		this.parent = parent;
	}
	@Override
	public final void onInvocationDone(ActionInvocation invocation) {
		parent.revertCheckedState();
	}
}
