package com.mileren.wrapper.parsor;

/**
 * Answer of GetAvailablesAuth, flattened under the prefix "availableAuth": the list "implicit"
 * becomes "availableAuth_implicit" (the strategy names Auth tries in order), "explicit" becomes
 * "availableAuth_explicit".
 */
public class AvailableAuthParsor extends ConfigRecursiveParsor {
}
