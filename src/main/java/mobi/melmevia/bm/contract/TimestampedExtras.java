/*
 * Combines extras access and timestamp access into one type.
 */
package mobi.melmevia.bm.contract;

public interface TimestampedExtras extends ExtrasProvider, TimestampProvider {
}
