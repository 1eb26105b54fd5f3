// Stand-in for the in-app billing helper: the store's billing service is not rebuilt here.
// It answers at once; a purchase is unpaid unless a test's own call sets storePays.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;

public class IabHelper {
    public boolean storePays = false;
    public final Inventory owned = new Inventory();

    /**
     * Both arguments are ignored; the real helper keeps the context, and the key it verifies
     * purchase signatures with.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."), owned);
    }

    /**
     * Has no setup-done check, which in the real helper throws an IllegalStateException.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData) throws IabAsyncInProgressException {
        if (!storePays) {
            listener.onIabPurchaseFinished(new IabResult(false, "Purchase not paid."), null);
            return;
        }
        Purchase purchase = new Purchase(sku, extraData);
        owned.addPurchase(purchase);
        listener.onIabPurchaseFinished(new IabResult(true, "Purchase successful."), purchase);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        boolean wasOwned = owned.erasePurchase(purchase);
        listener.onConsumeFinished(purchase, new IabResult(wasOwned, wasOwned ? "Successful consume of sku "
                + purchase.getSku() : "Item not owned: " + purchase.getSku()));
    }

    public static class IabAsyncInProgressException extends Exception {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
