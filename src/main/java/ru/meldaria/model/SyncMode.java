/*
 * fromIndex never returns null: any index outside 0 to 2 falls back to DEFAULT_MODE,
 * WIFI_PLUS_INTERNET.
 */
package ru.meldaria.model;

public enum SyncMode {
	WIFI_ONLY,
	WIFI_PLUS_INTERNET,
	WIFI_PLUS_INTERNET_INSTANT;

	private static final SyncMode[] CONSTANTS = SyncMode.values();
	
	public static final SyncMode DEFAULT_MODE = WIFI_PLUS_INTERNET;

	public static SyncMode fromIndex(int mgIndex) {
		if(mgIndex < 0) {
			return DEFAULT_MODE;
		}
		if (mgIndex >= CONSTANTS.length) {
			return DEFAULT_MODE;
		}
		return CONSTANTS[mgIndex];
	}
}
