/*
 * Orders Wi-Fi Direct devices by address string, so the connector queues each discovered batch in
 * a stable order. A null device sorts after every non-null one, and two nulls compare equal.
 */
package mobi.melmevia.android.wifi;

import android.net.wifi.p2p.WifiP2pDevice;

import java.util.Comparator;

final class PeerAddressComparator implements Comparator<WifiP2pDevice> {

    final WifiP2pConnector connector;

    PeerAddressComparator(WifiP2pConnector connector) {
        this.connector = connector;
    }

    public final int compare(WifiP2pDevice device1, WifiP2pDevice device2) {
        if ((device1 == null) && (device2 == null)) {
            return 0;
        }
        if (device1 == null) {
            return 1;
        }
        if (device2 == null) {
            return -1;
        }
        // A null address compares as the empty string, so it sorts before every non-empty address.
        String device1Address = (device1.deviceAddress != null)
                ? device1.deviceAddress 
                : "";
        String device2Address = (device2.deviceAddress != null) 
                ? device2.deviceAddress 
                : "";
        return device1Address.compareTo(device2Address);
    }
}
