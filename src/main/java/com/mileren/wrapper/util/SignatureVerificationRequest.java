package com.mileren.wrapper.util;

import java.util.LinkedHashMap;

/**
 * Store-specific data for verifying a purchase's signature (sent as "huaweiInfos" with a buy or a
 * purchases query). A map, so it goes into the request's JSON body as an object.
 */
public class SignatureVerificationRequest extends LinkedHashMap<String, Object> {
}
