package ru.meldaria.android.app.image;

/**
 * Both hooks are no-ops, so subclasses override only what they need. BackgroundTask calls onResult
 * on success and onError on error.
 */
public abstract class TaskCallback {

	public void onResult(Object result) {
	}
	
	public void onError() {
	}
	
}
