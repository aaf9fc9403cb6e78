/*
 * Collects the purchases that passed signature checks and reports their skus.
 */
package ru.zenmerel.cardashboard.iab;

import java.util.ArrayList;
import java.util.List;

/**
 * The verified purchases a query found.
 */
public class Inventory {
    private List<Purchase> purchases = new ArrayList<>();

    /**
     * Package-private, so only iab classes fill it, as IabHelper.queryPurchases does.
     */
    void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    /**
     * Returns a fresh list in query order; a sku found twice appears twice.
     */
    public List<String> getAllOwnedSkus() {
        List<String> skus = new ArrayList<>();
        for (Purchase purchase : purchases) {
            skus.add(purchase.getSku());
        }
        return skus;
    }
}
