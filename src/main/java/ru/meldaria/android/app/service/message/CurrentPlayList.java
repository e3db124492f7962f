/*
 * Sends only its action name; the parsing constructor keeps any bytes that arrive after it.
 */
package ru.meldaria.android.app.service.message;

public final class CurrentPlayList extends Message2 {
    public CurrentPlayList() {
        super("CurrentPlayList", null);
    }

    protected CurrentPlayList(byte[] data, int requestId) {
        super("CurrentPlayList", data, requestId);
    }

}
