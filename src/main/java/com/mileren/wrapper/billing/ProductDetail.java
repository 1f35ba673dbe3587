/*
 * Converts between the product form and the flat SkuDetail, and the type decides where the price
 * is kept. For "subs" the price sits in the first pricing phase of the first subscription offer,
 * and for any other type in the one-time offer. The private firstPhase walk accepts any missing or
 * empty level and then returns null, which hasPrice, setPrice and getSkuDetail each handle.
 * setPrice builds the missing subscription structure, so a SkuDetail with a non-empty price always
 * gives a product whose hasPrice is true.
 */
package com.mileren.wrapper.billing;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * One product of the operator's catalogue, in the JSON form of Google's ProductDetails (the
 * entries of DETAILS_LIST given by getProductDetails): an "inapp" product has a one-time offer, a
 * "subs" product a subscription offer with one pricing phase. Read and written with Gson.
 */
public class ProductDetail {

    /**
     * The nested classes follow the JSON objects field by field, so Gson maps them by name;
     * amounts are in micros, for example priceAmountMicros 990000 for a price of 0.99.
     */
    public static class OneTimePurchaseOfferDetails {
        public String formattedPrice;
        public long priceAmountMicros;
        public String priceCurrencyCode;
    }

    public static class PricingPhase {
        public String formattedPrice;
        public long priceAmountMicros;
        public String priceCurrencyCode;
        public String billingPeriod;
    }

    public static class PricingPhases {
        /**
         * Initialised, so setPrice can add a phase to a new offer without a null check; firstPhase
         * still checks the list for null.
         */
        public List<PricingPhase> pricingPhaseList = new ArrayList<PricingPhase>();
    }

    public static class SubscriptionOfferDetails {
        public PricingPhases pricingPhases = new PricingPhases();
    }

    public String productId;
    public String type;
    public String title;
    /**
     * Filled with the title when the product is built from a SkuDetail; getSkuDetail uses it only
     * when title is null.
     */
    public String name;
    public String description;
    public int subtype;
    public OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    /**
     * Only the first offer is ever read or written here.
     */
    public List<SubscriptionOfferDetails> subscriptionOfferDetails;

    public ProductDetail() {
    }

    public ProductDetail(SkuDetail skuDetail) {
        productId = skuDetail.productId;
        type = skuDetail.type;
        title = skuDetail.title;
        // SkuDetail has no separate name, so both fields get the title.
        name = skuDetail.title;
        description = skuDetail.description;
        subtype = skuDetail.subtype;
        // Without a price no offer object is created, so hasPrice stays false.
        if (skuDetail.price != null) {
            setPrice(skuDetail.price, skuDetail.price_amount_micros, skuDetail.price_currency_code, skuDetail.subscriptionPeriod);
        }
    }

    private boolean isSubscription() {
        // Any type other than "subs", null included, takes the one-time branch.
        return "subs".equals(type);
    }

    private PricingPhase firstPhase() {
        if (subscriptionOfferDetails == null || subscriptionOfferDetails.isEmpty())
            return null;
        SubscriptionOfferDetails offer = subscriptionOfferDetails.get(0);
        if (offer == null || offer.pricingPhases == null || offer.pricingPhases.pricingPhaseList == null
                || offer.pricingPhases.pricingPhaseList.isEmpty())
            return null;
        return offer.pricingPhases.pricingPhaseList.get(0);
    }

    /**
     * True when the product's offer carries a non-empty display price.
     */
    public boolean hasPrice() {
        String formattedPrice = null;
        if (isSubscription()) {
            PricingPhase phase = firstPhase();
            if (phase != null)
                formattedPrice = phase.formattedPrice;
        } else if (oneTimePurchaseOfferDetails != null) {
            formattedPrice = oneTimePurchaseOfferDetails.formattedPrice;
        }
        // Example: a one-time offer whose formattedPrice is "" gives false, and so does a "subs"
        // product with no offer list.
        return formattedPrice != null && formattedPrice.length() > 0;
    }

    /**
     * Replaces the price of the product's offer: the one-time offer for "inapp", the first pricing
     * phase of the first subscription offer for "subs" (billingPeriod is kept there only).
     */
    public void setPrice(String formattedPrice, long priceAmountMicros, String priceCurrencyCode, String billingPeriod) {
        if (isSubscription()) {
            PricingPhase phase = firstPhase();
            // Builds one offer that holds one phase and replaces the whole list, which was null or
            // had no usable first phase.
            if (phase == null) {
                SubscriptionOfferDetails offer = new SubscriptionOfferDetails();
                phase = new PricingPhase();
                offer.pricingPhases.pricingPhaseList.add(phase);
                subscriptionOfferDetails = new ArrayList<SubscriptionOfferDetails>();
                subscriptionOfferDetails.add(offer);
            }
            phase.formattedPrice = formattedPrice;
            phase.priceAmountMicros = priceAmountMicros;
            phase.priceCurrencyCode = priceCurrencyCode;
            phase.billingPeriod = billingPeriod;
        } else {
            // A new object on each call, so no field of the earlier one-time offer is kept.
            oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails();
            oneTimePurchaseOfferDetails.formattedPrice = formattedPrice;
            oneTimePurchaseOfferDetails.priceAmountMicros = priceAmountMicros;
            oneTimePurchaseOfferDetails.priceCurrencyCode = priceCurrencyCode;
        }
    }

    /**
     * The same product as a SkuDetail (what GenericBillingService caches); the price is that of
     * the offer, empty when there is none.
     */
    public SkuDetail getSkuDetail() {
        SkuDetail skuDetail = new SkuDetail();
        skuDetail.productId = productId;
        skuDetail.type = type;
        // Example: a null title with name "Gold" gives "Gold"; when both are null the result is
        // null.
        skuDetail.title = title != null ? title : name;
        skuDetail.description = description;
        skuDetail.subtype = subtype;
        if (isSubscription()) {
            PricingPhase phase = firstPhase();
            if (phase != null) {
                skuDetail.price = phase.formattedPrice;
                skuDetail.price_amount_micros = phase.priceAmountMicros;
                skuDetail.price_currency_code = phase.priceCurrencyCode;
                skuDetail.subscriptionPeriod = phase.billingPeriod;
            }
        } else if (oneTimePurchaseOfferDetails != null) {
            skuDetail.price = oneTimePurchaseOfferDetails.formattedPrice;
            skuDetail.price_amount_micros = oneTimePurchaseOfferDetails.priceAmountMicros;
            skuDetail.price_currency_code = oneTimePurchaseOfferDetails.priceCurrencyCode;
        }
        return skuDetail;
    }

    public String toJsonString() {
        // Creates a new Gson on each call; the offer objects are written as nested JSON objects,
        // and Gson leaves out null fields by default.
        return new Gson().toJson(this);
    }
}
