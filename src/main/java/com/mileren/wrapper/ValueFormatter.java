/*
 * A single static helper that keeps null out of event text; other input is returned unchanged.
 */
package com.mileren.wrapper;

/** Text values of Newton events: sent as given, a null becomes the empty text. */
public class ValueFormatter {

    public static String format(String value) {
        return value == null ? "" : value;
    }
}
