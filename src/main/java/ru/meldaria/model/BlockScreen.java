/*
 * The app's screens, looked up by name or by index, with both lookups returning null instead of
 * throwing on bad input.
 */
package ru.meldaria.model;

public enum BlockScreen{
	
	BABY_BLOCK, PARENTS_BLOCK, APP_FACE_SELECT;
	
	public static BlockScreen fromName(String name) {
		BlockScreen result = null;
		if (name != null) {
			try {
				// Upper-casing makes the lookup case-insensitive, so "parents_block" gives
				// PARENTS_BLOCK; unknown names are swallowed and yield null.
				result = BlockScreen.valueOf(name.toUpperCase());
			} catch (Throwable t) {}
		}
		return result;
	}
	
	public static BlockScreen fromIndex(int ordinal) {
		BlockScreen[] constants = BlockScreen.values();
		return ordinal >= 0 && ordinal < constants.length
				? constants[ordinal] : null;
	}
}
