/*
 * Stand-in for the store's in-app billing service, which is not on these machines. It supports
 * in-app billing and owns nothing. Every buy request is answered unpaid: it hands a buy intent for
 * the store's purchase screen, which is not here either, so no purchase completes by itself. Only
 * a test's own call to own() records an owned purchase; consuming a recorded one removes it.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StoreBillingService extends IInAppBillingService.Stub {

    private static final int OK = 0, UNAVAILABLE = 3, ALREADY_OWNED = 7, NOT_OWNED = 8;

    private final Context context;
    /** Purchase token to {product, purchase data, signature}. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    public StoreBillingService(Context context) {
        this.context = context;
    }

    public synchronized void own(String sku, String token, String purchaseData, String signature) {
        owned.put(token, new String[] {sku, purchaseData, signature});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? OK : UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle answer = new Bundle();
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(sku)) {
                answer.putInt("RESPONSE_CODE", ALREADY_OWNED);
                return answer;
            }
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("packageName", packageName);
        answer.putInt("RESPONSE_CODE", OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /**
     * This stub ignores type and continuation token and leaves out INAPP_PURCHASE_ITEM_LIST,
     * unlike the store's service, which filters purchases by type and also lists their product
     * ids.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : NOT_OWNED;
    }
}
