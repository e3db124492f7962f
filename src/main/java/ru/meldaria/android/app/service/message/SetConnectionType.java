/*
 * Carries one connection type code as a 4-byte big-endian int. getConnectionType returns it
 * unchanged as a signed int.
 */
package ru.meldaria.android.app.service.message;

import java.nio.ByteBuffer;

public final class SetConnectionType extends Message2 {
    public SetConnectionType(int connectionType) {
        super("SetConnectionType", ByteBuffer.wrap(new byte[4]).putInt(connectionType).array());
    }

    protected SetConnectionType(byte[] data, int requestId) {
        super("SetConnectionType", data, requestId);
    }

    public final int getConnectionType() {
        return ByteBuffer.wrap(data).getInt();
    }
}
