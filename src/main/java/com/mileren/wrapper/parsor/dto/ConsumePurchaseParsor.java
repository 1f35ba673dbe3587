package com.mileren.wrapper.parsor.dto;

import com.mileren.wrapper.parsor.ConfigRecursiveParsor;

/**
 * Answer of ConsumePurchase: {"responseCode": n}, n = 0 when the purchase was consumed (stored as
 * "consumePurchase_responseCode").
 */
public class ConsumePurchaseParsor extends ConfigRecursiveParsor {
}
