package ru.meldaria.android.app.image;

class SignInTask extends CoreTask {

	@Override
	protected final void doWork() throws Throwable {
		final DeviceApi api = new DeviceApi(this.application);
		// signIn's result code becomes errorCode; its exceptions propagate out of doWork.
		this.errorCode = api.signIn();
	}


	protected SignInTask() {
		super(null, null, 0L);
	}

}
