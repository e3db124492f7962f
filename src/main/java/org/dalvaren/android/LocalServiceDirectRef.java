package org.dalvaren.android;

/**
 * Gives direct access to local services by their class.
 * 
 * @see LocalService
 */
public interface LocalServiceDirectRef {
	/**
	 * Returns current {@link LocalService} given by its Class.
	 * @param serviceClass Class of {@link LocalService}.
	 * @return LocalService object or null.
	 */
	<S extends LocalService> S getService(Class<S> serviceClass);
	/**
	 * Sets the service for the given service class.
	 * @param serviceClass Class of {@link LocalService}.
	 * @param service {@link LocalService} object.
	 */
	<S extends LocalService> void setService(Class<S> serviceClass, S service);
}
