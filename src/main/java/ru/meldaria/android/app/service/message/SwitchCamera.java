/*
 * Message with only an action name and no payload; parse keeps any bytes after the action as data.
 */
package ru.meldaria.android.app.service.message;

public final class SwitchCamera extends Message2 {
    public SwitchCamera() {
        super("SwitchCamera", null);
    }

    protected SwitchCamera(byte[] data, int requestId) {
        super("SwitchCamera", data, requestId);
    }
}
