/*
 * Parses authorization answers, fixing the prefix in the constructor so every stored key begins
 * with "isAuth".
 */
package com.mileren.wrapper.parsor.dto;

import com.mileren.wrapper.parsor.ConfigRecursiveParsor;

/**
 * Answer of the Kliento is-auth and operation services, flattened under PREFIX, e.g.
 * "isAuth_is-authorized", "isAuth_user-id", "isAuth_landing-page".
 */
public class IsAuthParsor extends ConfigRecursiveParsor {

    public static final String PREFIX = "isAuth";

    public IsAuthParsor() {
        prefix = PREFIX;
    }
}
