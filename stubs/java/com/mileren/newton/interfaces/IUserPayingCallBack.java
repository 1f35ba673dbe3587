// Stand-in for the Newton SDK's IUserPayingCallBack (paying check result).
package com.mileren.newton.interfaces;

import com.mileren.newton.NewtonError;
import com.mileren.newton.NewtonPaymentObj;

public interface IUserPayingCallBack {
    void onSuccess(NewtonPaymentObj newtonPaymentObj);
    void onFailure(NewtonError newtonError);
}
