package com.mileren.wrapper.billing;

import java.util.HashMap;

/**
 * A billing answer read from JSON, key by key. GenericBillingService only declares a field of this
 * type (for services built on it); it keeps nothing in it itself.
 */
public class JsonResponse extends HashMap<String, Object> {
}
