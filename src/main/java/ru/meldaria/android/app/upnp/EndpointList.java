package ru.meldaria.android.app.upnp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stream endpoints written as "host:port[,host:port...]". The text is kept as given, so
 * toString() compares equal to the address it was made from.
 */
public class EndpointList {

    private final String endpoints;

    public EndpointList(String endpoints) {
        this.endpoints = endpoints;
    }

    /**
     * Host to port, in the order written. Entries without a valid port are left out.
     */
    public Map<String, Integer> asMap() {
        Map<String, Integer> map = new LinkedHashMap<>();
        if (endpoints == null)
            return map;
        for (String endpoint : endpoints.split(",")) {
            int colon = endpoint.lastIndexOf(':');
            if (colon <= 0)
                continue;
            try {
                map.put(endpoint.substring(0, colon).trim(), Integer.parseInt(endpoint.substring(colon + 1).trim()));
            } catch (NumberFormatException e) {
                // not an endpoint
            }
        }
        return map;
    }

    @Override
    public String toString() {
        return endpoints;
    }
}
