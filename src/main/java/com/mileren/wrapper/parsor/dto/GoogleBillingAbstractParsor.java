/*
 * Base of billing answers tied to one purchase type. setType marks the parsor first given, and
 * copySpecifigConfig passes the type and prefix on to the instance that does the parsing.
 */
package com.mileren.wrapper.parsor.dto;

import com.mileren.wrapper.parsor.ConfigRecursiveParsor;

/**
 * An answer of the billing server that is about one purchase type ("inapp" or "subs"). The type
 * is set on the parsor given to handleResponse and carried over to the instance that parses the
 * answer, with the prefix.
 */
public abstract class GoogleBillingAbstractParsor extends ConfigRecursiveParsor {

    /**
     * Stays null until setType is called; subclasses then skip their type-based keys.
     */
    protected String type = null;

    public void setType(String type) {
        this.type = type;
    }

    @Override
    protected void copySpecifigConfig(ConfigRecursiveParsor oldConfig) {
        // A parsor of another kind carries no type, so in that case the type stays unchanged.
        if (oldConfig instanceof GoogleBillingAbstractParsor) {
            type = ((GoogleBillingAbstractParsor) oldConfig).type;
        }
        if (oldConfig.getPrefix() != null) {
            prefix = oldConfig.getPrefix();
        }
    }
}
