package com.mileren.wrapper.parsor.dto;

import com.mileren.wrapper.parsor.ConfigRecursiveParsor;

/**
 * Answer of a login or landing page fetched after LoginRequest's page, flattened under the
 * prefix "loginRequest" (e.g. "loginRequest_isSubscribed"), beside the
 * "loginRequest_responseCode" that LoginRequest stores on cancel.
 */
public class LoginRequestParsor extends ConfigRecursiveParsor {
}
