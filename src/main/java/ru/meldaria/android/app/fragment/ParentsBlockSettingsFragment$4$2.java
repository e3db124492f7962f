/*
 * Invocation callback for the connection type request: on onInvocationDone it calls the listener's
 * revert, which redraws the radios from the app's stored connection type.
 */
package ru.meldaria.android.app.fragment;

import org.jupnp.model.action.ActionInvocation;

import ru.meldaria.android.app.upnp.ActionInvocationProcessor.InvocationCallback;

final class ParentsBlockSettingsFragment$4$2 implements InvocationCallback {
	final ParentsBlockSettingsFragment$4 parent;
	ParentsBlockSettingsFragment$4$2(ParentsBlockSettingsFragment$4 parent) {
		this.parent = parent;
	}
	@Override
	public final void onInvocationDone(ActionInvocation actionInvocation) {
		parent.revertConnectionChoice();
	}
}
