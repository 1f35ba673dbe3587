/*
 * Holds one process entry: its conditions, and the actions and processes to run on success or on
 * failure, all given by name.
 */
package com.mileren.wrapper.parsor.dto;

import java.util.ArrayList;

/**
 * One entry of a config's "processList". The lists hold names of conditions, actions and
 * processes defined in the same config; a missing list is empty.
 */
public class ProcessParsor {

    public String name;
    /**
     * The lists start empty rather than null, so callers can iterate them without checks.
     */
    public ArrayList<String> conditionList = new ArrayList<String>();
    public ArrayList<String> successActionList = new ArrayList<String>();
    public ArrayList<String> failedActionList = new ArrayList<String>();
    public ArrayList<String> successProcessList = new ArrayList<String>();
    public ArrayList<String> failedProcessList = new ArrayList<String>();
    /**
     * isVisibleByUser has no initializer, but as a boolean field it also defaults to false.
     */
    public boolean isBackgroundProcess = false;
    public boolean isVisibleByUser;
}
