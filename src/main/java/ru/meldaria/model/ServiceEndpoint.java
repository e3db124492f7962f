/*
 * Fixed server request paths, one per constant, exposed through the public path field. The static
 * block fills byPath after every constant exists, because enum constants are created before the
 * other static initializers run; if two constants shared a path, only the later one would stay in
 * the map.
 */
package ru.meldaria.model;

import java.util.HashMap;
import java.util.Map;

/** Holders for service endpoints */
public enum ServiceEndpoint{
	BMK_SERVICE_SIGNUP("/bm-kernel/services/sign/up"),
	BMK_SERVICE_SIGNIN("/bm-kernel/services/sign/in"),
	BMK_SERVICE_DEVICES_COUNT("/bm-kernel/service/devices/count"),
	BMK_SERVICE_DEVICES_GET("/bm-kernel/service/devices/get"),
	BMK_SERVICE_DEVICES_PUT("/bm-kernel/service/devices/put"),
	BMK_SERVICE_DEVICES_DELETE("/bm-kernel/service/devices/delete"),
	BMK_SERVICE_DEVICES_REGISTER("/bm-kernel/service/devices/register"),
	BMK_PUB_REGISTER_USER("/bm-kernel/pub/register/user");
	
	private static final Map<String, ServiceEndpoint> byPath = 
			new HashMap<String, ServiceEndpoint>() ;
	static {
		for (ServiceEndpoint v : ServiceEndpoint.values()) {
			byPath.put(v.path, v);
		}
		
	}
	public final String path;

	private ServiceEndpoint(String path) {
		this.path = path;
	}
	
}
