/*
 * Holds one action entry in typed fields and lets callers also read it by key name, as they would
 * read a map.
 */
package com.mileren.wrapper.parsor.dto;

/**
 * One entry of a config's "actionList": {"name", "method" (action class simple name),
 * "parameters", "isBackgroundProcess", "isVisibleByUser"}. containsKey/get answer for the two
 * optional flags as a map would.
 */
public class ActionParsor {

    private String name;
    private String method;
    private Object parameters;
    private Boolean isBackgroundProcess;
    private Boolean isVisibleByUser;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMethod() {
        return method;
    }

    public Object getParameters() {
        return parameters;
    }

    /**
     * A key counts as present only when its field is non-null, so an unset optional flag reads as
     * absent rather than as false.
     */
    public boolean containsKey(String key) {
        return get(key) != null;
    }

    public Object get(String key) {
        if ("name".equals(key)) return name;
        if ("method".equals(key)) return method;
        if ("parameters".equals(key)) return parameters;
        if ("isBackgroundProcess".equals(key)) return isBackgroundProcess;
        if ("isVisibleByUser".equals(key)) return isVisibleByUser;
        // Any other key gives null, so containsKey answers false for it.
        return null;
    }
}
