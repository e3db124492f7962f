package ru.meldaria.android.app.image;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A binary request body: flags, version code, revision, then the length and bytes of the body.
 */
final class PayloadRequestBody {

	private final int flags;
	private final int versionCode;
	private final int revision;
	private final byte[] body;

	PayloadRequestBody(int flags, int versionCode, int revision, byte[] body) {
		this.flags = flags;
		this.versionCode = versionCode;
		this.revision = revision;
		this.body = body != null ? body : new byte[0];
	}

	final byte[] toBytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(flags);
		out.writeInt(versionCode);
		out.writeInt(revision);
		out.writeInt(body.length);
		out.write(body);
		out.flush();
		return bytes.toByteArray();
	}

}
