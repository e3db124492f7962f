/*
 * Carries a video mode name as the entire UTF-8 payload, with no length field. getVideoMode
 * decodes the whole array back to text.
 */
package ru.meldaria.android.app.service.message;

import ru.meldaria.android.app.image.Encodings;

public final class SetVideoMode extends Message2 {
    public SetVideoMode(String videoMode) {
        super("SetVideoMode", videoMode.getBytes(Encodings.UTF8));
    }

    protected SetVideoMode(byte[] data, int requestId) {
        super("SetVideoMode", data, requestId);
    }

    public final String getVideoMode() {
        return new String(data, Encodings.UTF8);
    }
}
