package ru.meldaria.android.app.image;

/**
 * Result modes of DeviceApi.signIn; a task reports mode - 1, so MODE_PRIMARY gives success (0).
 */
final class ModeConstants {

	static final int MODE_PRIMARY = 1;
	static final int MODE_SECONDARY = 2;

	private ModeConstants() {
	}

}
