/*
 * One static, unsynchronized Context slot that is null until something assigns it.
 */
package com.mileren.wrapper.receiver;

import android.content.Context;

/**
 * Keeps the context a background component was started with (Utils.getAnyContext reads it).
 */
public class ReceiverContextHolder {

    public static Context receiverContext;
}
