package com.mileren.wrapper.parsor.dto;

import com.mileren.wrapper.parsor.ConfigRecursiveParsor;

/**
 * Answer of IsSubscriber, flattened under the prefix "isSubscriber", e.g. the boolean
 * "isSubscriber_isSubscribed" that IsSubscriber reads.
 */
public class IsSubscriberParsor extends ConfigRecursiveParsor {
}
