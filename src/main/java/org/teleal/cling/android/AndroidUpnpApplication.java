/*
 * Adds to LocalServiceDirectRef a query for whether network activity is disabled.
 */
package org.teleal.cling.android;

import org.dalvaren.android.LocalServiceDirectRef;

public interface AndroidUpnpApplication extends LocalServiceDirectRef {

	public boolean isNetworkActivityDisabled();

}
