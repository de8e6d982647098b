package ixsaza.airomem.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase read from the store's JSON purchase data, made only once its signature verifies.
 */
public class Purchase {

    private final String sku;
    final String token;

    Purchase(String purchaseData) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        // A missing key throws JSONException, and IabHelper then treats the purchase as
        // unverified.
        sku = json.getString("productId");
        token = json.getString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }
}
