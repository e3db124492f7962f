package ru.meldaria.android.app.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchases.
 */
public final class Inventory {
    Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    /**
     * Returns the listing details for an in-app product.
     */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetailsMap.get(sku);
    }

    /**
     * Returns purchase information for a given product, or null if there is no purchase.
     */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    /**
     * Returns a list of all owned product IDs of a given type
     */
    List<String> getSkusByType(String itemType) {
        List<String> ownedSkus = new ArrayList<String>();
        for (Purchase purchase : purchaseMap.values()) {
            if (purchase.itemType.equals(itemType)) {
                ownedSkus.add(purchase.productId);
            }
        }
        return ownedSkus;
    }
}
