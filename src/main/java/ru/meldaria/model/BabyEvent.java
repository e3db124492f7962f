/*
 * Kinds of monitor events whose ordinals serve as indices: fromIndex maps an index back, and
 * isIncoming is true only for the call and SMS indices.
 */
package ru.meldaria.model;

public enum BabyEvent {
	MOTION, NOISE, CRY, START_BABY_SLEEP, END_BABY_SLEEP,
	BATTERY_LEVEL, BATTERY_POWER_SOURCE_CONNECTED,
	BATTERY_POWER_SOURCE_DISCONNECTED, AMBIENT_TEMPERATURE, BABY_EAT,
	START_PLAY_TRACK, PAUSE_TRACK, INCOMING_CALL, INCOMING_SMS,
	RESET_VIDEO_MODE;
	
	private static final BabyEvent[] CONSTANTS = BabyEvent.values();
	
	/**
	 * 14 gives RESET_VIDEO_MODE and 15 or -1 gives null; reordering the constants changes every
	 * index.
	 */
	public static BabyEvent fromIndex(int index) {
		return index >= 0 && index < CONSTANTS.length ? CONSTANTS[index] : null;
	}

	public static boolean isIncoming(int eventIndex) {
		return eventIndex == INCOMING_CALL.ordinal()
				|| eventIndex == INCOMING_SMS.ordinal();
	}
}
