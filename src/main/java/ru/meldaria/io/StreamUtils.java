/*
 * Copies an input stream to an output stream in 4096-byte chunks until read returns end of stream.
 */
package ru.meldaria.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

	public static void copyStream(InputStream in, OutputStream out)
			throws IOException {
		byte[] buff = new byte[4096];
		int l;
		while ((l = in.read(buff)) >= 0) {
			out.write(buff, 0, l);
		}
	}

}
