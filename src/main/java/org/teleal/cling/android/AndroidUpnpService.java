package org.teleal.cling.android;

import org.jupnp.UpnpService;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

/**
 * The UPnP stack as the application's services see it.
 */
public interface AndroidUpnpService {

	/**
	 * Returns the running stack.
	 */
	public UpnpService get();

	public Registry getRegistry();

	public ControlPoint getControlPoint();

}
