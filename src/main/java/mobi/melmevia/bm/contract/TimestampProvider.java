/*
 * Supplies one long timestamp from whatever class implements it.
 */
package mobi.melmevia.bm.contract;

public interface TimestampProvider {
    long getTimestamp();
}
