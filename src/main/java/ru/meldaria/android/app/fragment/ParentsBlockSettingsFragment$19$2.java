package ru.meldaria.android.app.fragment;

import org.jupnp.model.action.ActionInvocation;

import ru.meldaria.android.app.upnp.ActionInvocationProcessor;

final class ParentsBlockSettingsFragment$19$2 implements ActionInvocationProcessor.InvocationCallback {
	final ParentsBlockSettingsFragment$19 this$1;

	ParentsBlockSettingsFragment$19$2(ParentsBlockSettingsFragment$19 outer) {
		super();
		this.this$1 = outer;
	}

	@Override
	public void onInvocationDone(ActionInvocation invocation) {
		this.this$1.revertSensitivity();
	}
}
