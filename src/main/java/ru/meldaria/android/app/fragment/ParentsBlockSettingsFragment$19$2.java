/*
 * Invocation callback for the noise sensitivity call. onInvocationDone does not use the invocation
 * argument and calls revertSensitivity on the outer listener.
 */
package ru.meldaria.android.app.fragment;

import org.jupnp.model.action.ActionInvocation;

import ru.meldaria.android.app.upnp.ActionInvocationProcessor;

final class ParentsBlockSettingsFragment$19$2 implements ActionInvocationProcessor.InvocationCallback {
	final ParentsBlockSettingsFragment$19 outer;

	ParentsBlockSettingsFragment$19$2(ParentsBlockSettingsFragment$19 outer) {
		super();
		this.outer = outer;
	}

	@Override
	public void onInvocationDone(ActionInvocation invocation) {
		this.outer.revertSensitivity();
	}
}
