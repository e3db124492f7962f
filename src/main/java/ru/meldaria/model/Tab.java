/*
 * fromIndex returns null outside 0 to 4, while index 0 gives the NULL constant.
 */
package ru.meldaria.model;

public enum Tab {
	NULL, CAMERA, SLEEP_GRAPH, SETTINGS, HISTORY;

	public static Tab fromIndex(int tabOrdinal) {
		Tab[] constants = Tab.values();
		return tabOrdinal >= 0 && tabOrdinal < constants.length
				? constants[tabOrdinal] : null;
	}
}
