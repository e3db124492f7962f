package ru.meldaria.android.app.billing;

/**
 * Stand-in (no store here): a purchase the billing stand-in IabHelper reports. Only a test
 * creates one, to make the stand-in answer paid (IabHelper.recordPurchase).
 */
public class Purchase {
    String itemType;
    String productId;
    long purchaseTime;
    int purchaseState;
    String originalJson;

    /**
     * A purchased (state 0) subscription of productId made at purchaseTime.
     */
    public Purchase(String productId, long purchaseTime) {
        this.itemType = IabHelper.ITEM_TYPE_SUBS;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.purchaseState = 0;
        this.originalJson = "{\"productId\":\"" + productId + "\",\"purchaseTime\":" + purchaseTime
                + ",\"purchaseState\":0}";
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
