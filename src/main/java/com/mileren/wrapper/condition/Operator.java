/*
 * Compares the first entry of Utils.getOperatorInfo with each value of "wrapper-operator", exactly
 * and with case; a null info array or an empty operator never holds.
 */
package com.mileren.wrapper.condition;

import android.content.Context;

import com.mileren.wrapper.util.Utils;

import java.util.List;

/**
 * Holds when the device's SIM operator (MCC+MNC, e.g. "20801", or the override given as
 * MainApplication.OVERRIDE_OPERATOR) is one of "wrapper-operator".
 */
public class Operator extends Condition {

    @Override
    public boolean evaluate(Context context) throws Exception {
        String[] info = Utils.getOperatorInfo(context);
        String operator = (info == null) ? null : info[0];
        if (operator == null || operator.length() == 0) {
            return false;
        }
        // Numbers read from JSON go through asString, so 20801.0 compares as "20801".
        List<String> operators = getStringListParameter("wrapper-operator");
        for (String allowed : operators) {
            if (operator.equals(allowed)) {
                return true;
            }
        }
        return false;
    }

}
