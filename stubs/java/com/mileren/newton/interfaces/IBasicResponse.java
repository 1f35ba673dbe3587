// Stand-in for the Newton SDK's IBasicResponse (login flow result).
package com.mileren.newton.interfaces;

import com.mileren.newton.NewtonError;

public interface IBasicResponse {
    void onSuccess();
    void onFailure(NewtonError newtonError);
}
