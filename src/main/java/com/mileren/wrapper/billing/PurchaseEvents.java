/*
 * Builds the analytics event for a finished order. PurchaseOrder holds the order's fields and its
 * items, and getEventData turns them into a self-describing JSON under PURCHASE_ORDER_SCHEMA each
 * time it is asked. Values set through the setters before that call are therefore included.
 */
package com.mileren.wrapper.billing;

import com.mileren.wrapper.EventTypes;
import com.mileren.wrapper.JsonTypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Snowplow event of a completed purchase (GenericBillingService.recordPurchase): an order with
 * its items.
 */
public class PurchaseEvents {

    /**
     * The schema URI used for both the event's initial JSON and the JSON built by getEventData.
     */
    public static final String PURCHASE_ORDER_SCHEMA = "iglu:com.mileren/purchase_order/jsonschema/1-0-0";

    /**
     * One bought SKU of an order.
     */
    public static class PurchaseItem {
        private final String sku;
        private final double price;
        private final int quantity;
        /**
         * type and purchaseToken are optional; toMap writes them as null when they were not set.
         */
        private String type;
        private String purchaseToken;

        public PurchaseItem(String sku, double price, int quantity) {
            this.sku = sku;
            this.price = price;
            this.quantity = quantity;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
        }

        Map<String, Object> toMap() {
            // LinkedHashMap keeps keys in insertion order, so the fields come out as sku, price,
            // quantity, type, purchaseToken.
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            map.put("sku", sku);
            map.put("price", price);
            map.put("quantity", quantity);
            map.put("type", type);
            map.put("purchaseToken", purchaseToken);
            return map;
        }
    }

    /**
     * A purchase order; its JSON is built from the fields when it is tracked.
     */
    public static class PurchaseOrder extends EventTypes.SelfDescribingEvent {
        private final String orderId;
        /**
         * Boxed, so a null total is written as null instead of 0.
         */
        private final Double total;
        private final List<PurchaseItem> items;
        /**
         * purchaseTime stays 0 and purchaseState stays null unless their setters are called before
         * the event data is built.
         */
        private long purchaseTime;
        private String purchaseState;

        public PurchaseOrder(String orderId, Double total, List<PurchaseItem> items) {
            super(new JsonTypes.SelfDescribingJson(PURCHASE_ORDER_SCHEMA));
            this.orderId = orderId;
            this.total = total;
            // A null item list becomes an empty one, so getEventData always writes an "items"
            // array.
            this.items = items != null ? items : new ArrayList<PurchaseItem>();
        }

        public void setPurchaseTime(long purchaseTime) {
            this.purchaseTime = purchaseTime;
        }

        public void setPurchaseState(String purchaseState) {
            this.purchaseState = purchaseState;
        }

        @Override
        public JsonTypes.SelfDescribingJson getEventData() {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("orderId", orderId);
            data.put("total", total);
            data.put("purchaseTime", purchaseTime);
            data.put("purchaseState", purchaseState);
            List<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
            for (PurchaseItem item : items) {
                itemList.add(item.toMap());
            }
            data.put("items", itemList);
            return new JsonTypes.SelfDescribingJson(PURCHASE_ORDER_SCHEMA, data);
        }
    }
}
