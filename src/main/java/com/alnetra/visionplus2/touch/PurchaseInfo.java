/*
 * Holds a purchase's item type, SKU, token and raw JSON in package-visible fields.
 */
package com.alnetra.visionplus2.touch;

public class PurchaseInfo {
    String itemType;
    String sku;
    String token;
    String json;

    public String getSku() { return sku; }
    public String getToken() { return token; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + itemType + "):" + json; }
}
