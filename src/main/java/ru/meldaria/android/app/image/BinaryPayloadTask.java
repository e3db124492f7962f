package ru.meldaria.android.app.image;

class BinaryPayloadTask extends PayloadTask {

	byte[] body;
	int versionCode;
	int revision;


	@Override
	protected final void prepare() throws Throwable {
		// Fields must be set before prepare; payload holds the encoded request.
		final PayloadRequestBody requestBody = new PayloadRequestBody(this.flags, this.versionCode, this.revision, this.body);
		this.payload = requestBody.toBytes();
	}


	protected BinaryPayloadTask() {
		super(null, null, 0L);
	}

}
