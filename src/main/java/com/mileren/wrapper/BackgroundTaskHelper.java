package com.mileren.wrapper;

/**
 * A background component known only by its name (Utils' list of background components).
 */
public class BackgroundTaskHelper {
}
