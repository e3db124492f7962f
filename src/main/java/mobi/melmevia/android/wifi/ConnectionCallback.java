/*
 * Callback that receives connected peer addresses (null on loss) and a busy flag.
 */
package mobi.melmevia.android.wifi;

public interface ConnectionCallback {

	void onPeerConnected(String deviceAddress);

    boolean isBusy();

}
