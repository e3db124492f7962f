/*
 * Telephony listener that passes phone state on to the application. Service-state changes set the
 * application's has-accounts flag, and ringing and off-hook calls go to the call listener of
 * ParentsBlockService while the app shows the parents block screen.
 */
package ru.meldaria.android.app;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import ru.meldaria.android.app.service.ParentsBlockService;
import ru.meldaria.model.BlockScreen;

public final class PhoneStateHandler extends PhoneStateListener {
	protected final MeldariaApplication app;
	
	public PhoneStateHandler(MeldariaApplication app) {
		this.app = app;
	}
	@Override
	public final void onCellLocationChanged(CellLocation location) {
		super.onCellLocationChanged(location);
	}

	@Override
	public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
		super.onSignalStrengthsChanged(signalStrength);
		MeldariaApplication.isSupported();
	}
	@Override
	public final void onServiceStateChanged(ServiceState serviceState) {
		int state = serviceState.getState();
		// Only STATE_IN_SERVICE gives true; out of service, emergency-only and power-off all pass
		// false.
		app.setHasAccounts(state == ServiceState.STATE_IN_SERVICE);
	}
	
	@Override
	public final void onCallStateChanged(int state, String phoneNumber) {
		super.onCallStateChanged(state, phoneNumber);
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
			// The event is dropped when another screen is active or getService returns null.
			if(app.getAppFace() == BlockScreen.PARENTS_BLOCK) {
				ParentsBlockService service = app.getService(ParentsBlockService.class);
				if(service != null) {
					service.getCallListener().onRinging();
				}
			}
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			if(app.getAppFace() == BlockScreen.PARENTS_BLOCK) {
				ParentsBlockService service = app.getService(ParentsBlockService.class);
				if(service != null) {
					service.getCallListener().onOffHook();
				}
			}
			
			break;
		// The idle state is ignored.
		default:
			break;
		}
	}
}
