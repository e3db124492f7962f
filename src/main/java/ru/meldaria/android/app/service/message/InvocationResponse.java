/*
 * Reply message that copies the request id of the message it answers. Its payload is either empty,
 * UTF-8 text, or a single byte holding 1 for true and 0 for false.
 */
package ru.meldaria.android.app.service.message;

import ru.meldaria.android.app.image.Encodings;

public class InvocationResponse extends Message2 {

    public InvocationResponse(Message2 originalMessage) {
        super("InvocationResponse", null, originalMessage.getRequestId());
    }

    public InvocationResponse(Message2 originalMessage, String message) {
        super("InvocationResponse", message.getBytes(Encodings.UTF8), 
                originalMessage.getRequestId());
    }

    public InvocationResponse(Message2 originalMessage, boolean enable) {
        super("InvocationResponse", enable ? new byte[]{1} : new byte[]{0},
                originalMessage.getRequestId());
    }

    protected InvocationResponse(byte[] data, int requestId) {
        super("InvocationResponse", data, requestId);
    }

    /**
     * Returns the stored array itself, so a caller that changes it also changes this message's
     * payload.
     */
    public final byte[] getPayload() {
        return data;
    }

}
