/*
 * Carries a phone number as the whole payload in UTF-8, with no length prefix. getPhoneNumber
 * decodes every byte back into the string.
 */
package ru.meldaria.android.app.service.message;

import ru.meldaria.android.app.image.Encodings;

public final class SetAlertPhoneNumber extends Message2 {
    public SetAlertPhoneNumber(String phoneNumber) {
        super("SetAlertPhoneNumber", phoneNumber.getBytes(Encodings.UTF8));
    }
    protected SetAlertPhoneNumber(byte[] message, int requestId) {
        super("SetAlertPhoneNumber", message, requestId);
    }
    public final String getPhoneNumber() {
        return new String(data, 0, data.length, Encodings.UTF8);
    }
}
