package ru.meldaria.android.app.image;

import mobi.melmevia.android.media.Packet;

/**
 * Callback that receives a Packet result.
 */
public interface ResultListener {
	void onResult(Packet result);
}
