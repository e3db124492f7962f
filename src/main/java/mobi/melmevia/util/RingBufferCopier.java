package mobi.melmevia.util;

/**
 * <p>
 * Utility for a circular copy operation for using with arrays that acting as a ring buffer.
 * </p>
 *
 */
public final class RingBufferCopier {

    /**
     * Copy an array as if the destination is a ring buffer. When the end of the destination
     * array has been reached, the listener is notified and writing continues from the
     * beginning of the destination array.
     *
     * @param src      source
     * @param count    the number of element to copy from source
     * @param dest     destination
     * @param writePos the position on the destination to write to
     * @param listener notified each time the destination has been filled
     * @return the new write position on the destination
     * @see BufferFullListener
     */
    public static int copyCircular(final short[] src, final int count,
                                   final short[] dest, final int writePos,
                                   final BufferFullListener listener) {
        // Worked example with a buffer of length 4, writePos 2 and count 5: two elements fill
        // slots 2 and 3, the listener fires, the other three go to slots 0 to 2, and 3 is
        // returned.
        final int destCount = dest.length;
        // zero or negative when the elements do not fit behind the write position
        int spaceLeft = destCount - writePos - count;
        int writable = count + spaceLeft;
        int srcPos = 0;
        int toCopy = count;
        int writePosNow = writePos;
        // Each pass fills the rest of the buffer and starts writing again at slot 0. The loop runs
        // again while the remaining elements still reach the end.
        while (spaceLeft <= 0) {
            if (writable > 0) {
                System.arraycopy(src, srcPos, dest, writePosNow, writable);
            }
            // The listener sees the full buffer before any of it is overwritten from slot 0.
            listener.onBufferFull(dest);
            toCopy -= Math.abs(writable);
            srcPos += writable;
            spaceLeft = destCount - (count - srcPos);
            writable = toCopy + spaceLeft;
            writePosNow = 0;
        }
        // An exact fill returns 0. For example, writePos 2 and count 2 on a length-4 buffer fill
        // slots 2 and 3, notify once and return 0.
        if (toCopy <= 0) {
            writePosNow = 0;
        } else {
            System.arraycopy(src, srcPos, dest, writePosNow, toCopy);
            writePosNow = (writePosNow + toCopy) % destCount;
            if (toCopy <= count && writePosNow == 0) {
                listener.onBufferFull(dest);
                int remaining = count - toCopy;
                System.arraycopy(src, srcPos + toCopy, dest, 0, remaining);
                writePosNow = remaining;
            }
        }
        return writePosNow;
    }

    /**
     * Callback for buffer full event, this is the time when the arrays is completely fill with elements.
     */
    public static interface BufferFullListener {
        void onBufferFull(short[] buffer);
    }
}
