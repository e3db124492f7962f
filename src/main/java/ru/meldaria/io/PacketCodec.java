package ru.meldaria.io;

import java.nio.ByteBuffer;

/**
 * 
 * Wire protocol packet codec.
 */
public final class PacketCodec {
	
	//package protected
	static final int MAX_PACKET_SIZE = (1 << 30) - 1;
	
	/**
	 * Packs the packet type into the upper 2 bits and the length into the
	 * lower 30 bits. Note that this value is negative for packet types 2 and 3.
	 * @param type packet type
	 * @param packetLengthExcludingType packet length without packet type 
	 * @return header
	 */
	private static int makeHeader(int type, int packetLengthExcludingType) {
		// The length must fit the lower 30 bits, 0 to 1073741823.
		if (packetLengthExcludingType < 0) {
			throw new IllegalArgumentException("Negative packet size");
		}
		if (packetLengthExcludingType > MAX_PACKET_SIZE) {
			throw new IllegalArgumentException("Too big packet size");
		}
		if (type < 0 || type > 12) {	
			throw new IllegalArgumentException("Unknown packet type");
		}
		// For example, type 2 with length 10 gives 0x8000000A.
		return ((type << 30) & 0xC0000000) |
				(packetLengthExcludingType & 0x3FFFFFFF);
	}
	
	public static int getPayloadLength(int header) {
		return header & 0x3FFFFFFF;
	}
	
	public static int getPacketType(int header) {
		// The shift is arithmetic and copies the sign bit. The final mask drops those copies, so
		// the result is always 0 to 3.
		return ((header & 0xC0000000) >> 30) & 0x3;
	}

	/**
     * Creates packet with type 1 with supplied message
     * and '-1' integer as a trailer. 
     * @param message message to put as packet payload
     * @return packet type 1 packet
     */
    public static byte[] encodeType1(byte[] message) {
        if (null == message) throw new IllegalArgumentException("Message is null");
        byte[] packet = new byte[4 + 4 + message.length];
        ByteBuffer byteBuffer = ByteBuffer.wrap(packet);
        byteBuffer.putInt(makeHeader(1, message.length));
        System.arraycopy(message, 0, packet, 4, message.length);
        byteBuffer.putInt(message.length + 4, -1);
        return packet;
    }

	/**
     * Creates packet with type 2 with supplied message
     * and '-1' integer as a trailer. 
     * @param message message to put as packet payload
     * @return packet type 2 packet
     */
    public static byte[] encodeType2(byte[] message) {
        if (null == message) throw new IllegalArgumentException("Message is null");
        //header (type + message size) + message + trailer
        int packetSize = 4 + 4 + message.length;

        byte[] packet = new byte[packetSize];
        ByteBuffer byteBuffer = ByteBuffer.wrap(packet);
        int header = makeHeader(2, message.length);
        byteBuffer.putInt(header);

        //copy data
        System.arraycopy(message, 0, packet, 4, message.length);

        // This is an absolute write, so the buffer position left by the header put does not
        // matter.
        byteBuffer.putInt(message.length + 4, -1);
        return packet;
    }
	
	/**
     * Creates packet with type 3 with supplied message
     * and '-1' integer as a trailer. 
     * @param message message to put as packet payload
     * @return packet type 3 packet
     */
    public static byte[] encodeType3(byte[] message) {
        if (null == message) throw new IllegalArgumentException("Message is null");
        //header (type + message size) + message + trailer
        int packetSize = 4 + 4 + message.length;

        byte[] packet = new byte[packetSize];
        ByteBuffer byteBuffer = ByteBuffer.wrap(packet);
        int header = makeHeader(3, message.length);
        byteBuffer.putInt(header);

        //copy data
        System.arraycopy(message, 0, packet, 4, message.length);

        byteBuffer.putInt(message.length + 4, -1);
        return packet;
    }

}
