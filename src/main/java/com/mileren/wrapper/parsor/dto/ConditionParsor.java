/*
 * Holds one condition entry as three public fields, with no behaviour of its own.
 */
package com.mileren.wrapper.parsor.dto;

/**
 * One entry of a config's "conditionList": {"name", "method" (condition class simple name),
 * "parameters"}.
 */
public class ConditionParsor {

    public String name;
    public String method;
    public Object parameters;
}
