package ru.meldaria.android.app.image;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A profile request body: flags, title, url, token, secret and timeout; a null string is written
 * empty.
 */
final class ProfileRequestBody {

	private final int flags;
	private final String title;
	private final String url;
	private final String token;
	private final String secret;
	private final int timeoutSeconds;

	ProfileRequestBody(int flags, String title, String url, String token, String secret, int timeoutSeconds) {
		this.flags = flags;
		this.title = title;
		this.url = url;
		this.token = token;
		this.secret = secret;
		this.timeoutSeconds = timeoutSeconds;
	}

	final byte[] toBytes() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(flags);
		out.writeUTF(title != null ? title : "");
		out.writeUTF(url != null ? url : "");
		out.writeUTF(token != null ? token : "");
		out.writeUTF(secret != null ? secret : "");
		out.writeInt(timeoutSeconds);
		out.flush();
		return bytes.toByteArray();
	}

}
