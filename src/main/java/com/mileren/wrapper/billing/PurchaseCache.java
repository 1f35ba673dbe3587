/*
 * A process-wide singleton guarded by its own monitor: every public method is synchronized, and
 * each read returns new Bundles and copies of the lists, so callers never hold the internal lists.
 * Each type maps to five parallel lists, kept the same length because entries are always added and
 * removed together. updatePurchases replaces a whole type from the server's lists, while
 * addPurchase and removePurchase change one purchase at a time by its token. A type that holds an
 * empty list still counts as cached, which tells a server answer with no purchases apart from a
 * type that was never loaded.
 */
package com.mileren.wrapper.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The user's purchases per type ("inapp", "subs") as last given by the billing server or made in
 * this process, kept in memory for the life of the process. The Bundles have the form of
 * getPurchases' answer: RESPONSE_CODE 0 and the three parallel lists INAPP_PURCHASE_ITEM_LIST,
 * INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST.
 */
public class PurchaseCache {

    private static PurchaseCache instance;

    /** The purchases of one type; index i of each list is the same purchase. */
    private static class Purchases {
        /**
         * Every change either adds to all five lists or goes through remove(int), which keeps
         * index i pointing to the same purchase in each list.
         */
        final ArrayList<String> skus = new ArrayList<String>();
        final ArrayList<String> data = new ArrayList<String>();
        final ArrayList<String> signatures = new ArrayList<String>();
        final ArrayList<String> nextReconductionDates = new ArrayList<String>();
        final ArrayList<String> tokens = new ArrayList<String>();

        void remove(int i) {
            skus.remove(i);
            data.remove(i);
            signatures.remove(i);
            nextReconductionDates.remove(i);
            tokens.remove(i);
        }
    }

    private final HashMap<String, Purchases> purchasesByType = new HashMap<String, Purchases>();

    /**
     * Synchronized on the class, so two first calls cannot create two caches.
     */
    public static synchronized PurchaseCache getInstance() {
        if (instance == null) {
            instance = new PurchaseCache();
        }
        return instance;
    }

    public synchronized boolean hasCachedPurchases(String type) {
        // True even when the stored lists are empty, so a server answer with no purchases still
        // counts as cached.
        return purchasesByType.containsKey(type);
    }

    /**
     * A new Bundle each call; null when nothing is cached for the type.
     */
    public synchronized Bundle getCachedPurchases(String type) {
        Purchases purchases = purchasesByType.get(type);
        if (purchases == null) {
            return null;
        }
        return toBundle(purchases);
    }

    /**
     * What the cache holds for the type, for the debug actions: the cached Bundle plus the renewal
     * dates (NEXT_RECONDUCTION_DATE_LIST) and purchase tokens (PURCHASE_TOKEN_LIST); empty lists
     * when nothing is cached.
     */
    public synchronized Bundle getPurchases(String type) {
        Purchases purchases = purchasesByType.get(type);
        if (purchases == null) {
            // An empty Purchases that is not stored gives empty lists without adding the type, so
            // hasCachedPurchases stays false.
            purchases = new Purchases();
        }
        Bundle bundle = toBundle(purchases);
        bundle.putStringArrayList("NEXT_RECONDUCTION_DATE_LIST", new ArrayList<String>(purchases.nextReconductionDates));
        bundle.putStringArrayList("PURCHASE_TOKEN_LIST", new ArrayList<String>(purchases.tokens));
        return bundle;
    }

    /**
     * Adds one purchase of the type; an earlier purchase with the same token is replaced.
     */
    public synchronized void addPurchase(String type, String sku, String data, String signature,
                                         String nextReconductionDate, String purchaseToken) {
        Purchases purchases = purchasesByType.get(type);
        if (purchases == null) {
            purchases = new Purchases();
            purchasesByType.put(type, purchases);
        }
        // Example: with tokens ["a","b"], a new purchase with token "a" removes index 0 and is
        // appended, which gives ["b","a"]; a null token never matches, so purchases without a
        // token pile up.
        int i = purchaseToken == null ? -1 : purchases.tokens.indexOf(purchaseToken);
        if (i >= 0) {
            purchases.remove(i);
        }
        purchases.skus.add(sku);
        purchases.data.add(data);
        purchases.signatures.add(signature);
        purchases.nextReconductionDates.add(nextReconductionDate);
        purchases.tokens.add(purchaseToken);
    }

    /**
     * Removes the purchase with this token, whatever its type.
     */
    public synchronized void removePurchase(String purchaseToken) {
        for (Purchases purchases : purchasesByType.values()) {
            // A loop, because one token can be stored more than once (updatePurchases copies the
            // server's lists as they are); each removal shifts the indexes, so the search starts
            // again. A null argument removes every purchase stored without a token.
            int i = purchases.tokens.indexOf(purchaseToken);
            while (i >= 0) {
                purchases.remove(i);
                i = purchases.tokens.indexOf(purchaseToken);
            }
        }
    }

    /**
     * Forgets the purchases of the type, or of every type when type is null.
     */
    public synchronized void clearPurchases(String type) {
        if (type == null) {
            purchasesByType.clear();
        } else {
            purchasesByType.remove(type);
        }
    }

    /**
     * Replaces the purchases of the type with the server's answer. The renewal dates may be fewer
     * than the purchases (they are only given for "subs"); missing ones are kept as null.
     */
    public synchronized void updatePurchases(String type, ArrayList<String> skuList, ArrayList<String> dataList,
                                             ArrayList<String> signatureList, ArrayList<String> nextReconductionDateList,
                                             ArrayList<String> purchaseTokenList) {
        Purchases purchases = new Purchases();
        // The number of SKUs sets the count; a null list stores an empty set of purchases for the
        // type.
        int size = skuList == null ? 0 : skuList.size();
        for (int i = 0; i < size; i++) {
            purchases.skus.add(skuList.get(i));
            // Example: 3 SKUs with 1 renewal date give the dates [d, null, null]; entries beyond
            // the number of SKUs are dropped.
            purchases.data.add(itemAt(dataList, i));
            purchases.signatures.add(itemAt(signatureList, i));
            purchases.nextReconductionDates.add(itemAt(nextReconductionDateList, i));
            purchases.tokens.add(itemAt(purchaseTokenList, i));
        }
        purchasesByType.put(type, purchases);
    }

    private static String itemAt(ArrayList<String> list, int i) {
        // A shorter or null list gives null at the missing positions instead of throwing.
        return (list != null && i < list.size()) ? list.get(i) : null;
    }

    private static Bundle toBundle(Purchases purchases) {
        Bundle bundle = new Bundle();
        // Always 0: an answer from the cache is reported as a success.
        bundle.putInt("RESPONSE_CODE", 0);
        // Copies, so later changes to the cache do not alter a Bundle already given out.
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(purchases.skus));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchases.data));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(purchases.signatures));
        return bundle;
    }
}
