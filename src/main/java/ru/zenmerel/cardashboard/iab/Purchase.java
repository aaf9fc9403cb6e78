package ru.zenmerel.cardashboard.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item, read from the purchase data JSON the store returns.
 */
public class Purchase {
    private String sku;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        sku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }

    public String getSku() {
        return sku;
    }
}
