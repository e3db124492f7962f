package ru.meldaria.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the packets PacketCodec writes: header (type and length), payload, '-1' trailer.
 */
public final class PacketReader {

    private final DataInputStream input;
    private final int maxPacketSize;
    private int type;

    public PacketReader(InputStream input, int maxPacketSize) {
        this.input = new DataInputStream(input);
        this.maxPacketSize = Math.min(maxPacketSize, PacketCodec.MAX_PACKET_SIZE);
    }

    /**
     * Blocks for the next packet and returns its payload; getType() then tells its type.
     * EOFException at the end of the stream.
     */
    public byte[] read() throws IOException {
        int header = input.readInt();
        int length = PacketCodec.getPayloadLength(header);
        if (length > maxPacketSize) {
            throw new IOException("Too big packet size: " + length);
        }
        byte[] payload = new byte[length];
        input.readFully(payload);
        if (input.readInt() != -1) {
            throw new IOException("Broken packet trailer");
        }
        type = PacketCodec.getPacketType(header);
        return payload;
    }

    public int getType() {
        return type;
    }
}
