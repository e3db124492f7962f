package org.dalvaren.android;

/**
 * A service that callers start and stop, and whose state they query.
 */
public interface LocalService {
	/**
	 * Starts service.
	 * @return true if service started, otherwise false.
	 */
	boolean start();
	/**
	 * Stops service.
	 * @return true if service stopped, otherwise false.
	 */
	boolean stop();
	/**
	 * Returns service state: started or stopped.
	 * @return true if service started, otherwise false.
	 */
	boolean isStarted();
}
