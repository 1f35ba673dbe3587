/*
 * Combines conditions with a short-circuit logical and: evaluate walks the list in the order the
 * conditions were added and returns false at the first one that fails. Later conditions are then
 * not evaluated, and an exception thrown by a condition goes to the caller.
 */
package com.mileren.wrapper.condition;

import android.content.Context;

import java.util.ArrayList;

/**
 * Holds when every condition added to it holds (checked in order, stopping at the first that does
 * not). With none added it holds.
 */
public class AndEx extends Condition {

    protected ArrayList<Condition> conditions = new ArrayList<Condition>();

    public void addCondition(Condition condition) {
        // Null conditions are dropped here, so evaluate never meets one.
        if (condition != null) {
            conditions.add(condition);
        }
    }

    @Override
    public boolean evaluate(Context context) throws Exception {
        for (Condition condition : conditions) {
            if (!condition.evaluate(context)) {
                return false;
            }
        }
        return true;
    }

}
