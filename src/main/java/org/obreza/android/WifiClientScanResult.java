/*
 * Scan entry type whose constructor takes an ssid, bssid, type and status.
 */
package org.obreza.android;

public class WifiClientScanResult {
    public WifiClientScanResult(String ssid, String bssid, String type, boolean status){

    }
}
