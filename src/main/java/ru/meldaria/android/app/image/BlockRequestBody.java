package ru.meldaria.android.app.image;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A parameters request body: flags, version code, revision, token, secret and timeout; a null
 * string is written empty.
 */
final class BlockRequestBody {

	private final int flags;
	private final int versionCode;
	private final int revision;
	private final String token;
	private final String secret;
	private final int timeoutSeconds;

	BlockRequestBody(int flags, int versionCode, int revision, String token, String secret, int timeoutSeconds) {
		this.flags = flags;
		this.versionCode = versionCode;
		this.revision = revision;
		this.token = token;
		this.secret = secret;
		this.timeoutSeconds = timeoutSeconds;
	}

	final byte[] toBytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(flags);
		out.writeInt(versionCode);
		out.writeInt(revision);
		out.writeUTF(token != null ? token : "");
		out.writeUTF(secret != null ? secret : "");
		out.writeInt(timeoutSeconds);
		out.flush();
		return bytes.toByteArray();
	}

}
