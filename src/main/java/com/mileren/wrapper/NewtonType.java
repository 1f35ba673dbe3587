/*
 * Three constants, with no data or behaviour of their own, naming how an event is sent.
 */
package com.mileren.wrapper;

/** How an event goes to Newton: a plain event, or the start / stop of a timed event. */
public enum NewtonType {
    CLASSIC,
    TIMED_START,
    TIMED_STOP
}
