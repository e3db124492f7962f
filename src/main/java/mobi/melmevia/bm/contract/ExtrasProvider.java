/*
 * Exposes a map of extra named values, typed only as Object.
 */
package mobi.melmevia.bm.contract;

import java.util.Map;

public interface ExtrasProvider {
    Map<String, Object> getExtras();
}
