package ru.meldaria.model;

/**
 * What the body of the baby face shows: the baby block screen or the settings (media) panel.
 * The footer toggles HIDDEN / SHOWN, the header shows its controls for HEADER_SHOWN.
 */
public final class SettingsMode {
	public static final int BABY_BLOCK = 1;
	public static final int MEDIA = 4;

	public static final int DEFAULT = BABY_BLOCK;
	public static final int HIDDEN = BABY_BLOCK;
	public static final int SHOWN = MEDIA;
	public static final int HEADER_SHOWN = BABY_BLOCK;
	public static final int HEADER_HIDDEN = MEDIA;

	private SettingsMode() {
	}
}
