package ru.meldaria.android.app.image;

class ParamsPayloadTask extends PayloadTask {

	int versionCode;
	int revision;
	int timeoutSeconds;
	String token;
	String secret;


	@Override
	protected final void prepare() throws Throwable {
		// Runs before doWork, which reads payload; all fields must be set before this point.
		final BlockRequestBody body = new BlockRequestBody
				(this.flags, this.versionCode, this.revision, this.token, this.secret, this.timeoutSeconds);
		this.payload = body.toBytes();
	}


	protected ParamsPayloadTask() {
		// Null application and name with zero delay.
		super(null, null, 0L);
	}

}
