/*
 * Holds one product listing parsed from JSON: the constructor keeps the item type and the raw JSON
 * and copies five fields out of it, price and title have getters, and toString shows the raw JSON.
 */
package ru.meldaria.android.app.billing;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
    String itemType;
    String json;
    String productId;
    String type;
    String price;
    String title;
    String description;

    /**
     * Malformed JSON throws JSONException; optString returns an empty string for an absent key.
     */
    public SkuDetails(String jsonSkuDetails, String originalJson)
            throws JSONException {
        itemType = jsonSkuDetails;
        json = originalJson;
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
