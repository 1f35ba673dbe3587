// Stand-in for the Newton SDK's IStateChange (login state change listener).
package com.mileren.newton.interfaces;

import com.mileren.newton.NewtonError;

public interface IStateChange {
    void onLoginStateChange(NewtonError newtonError);
}
