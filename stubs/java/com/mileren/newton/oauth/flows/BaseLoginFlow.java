// Stand-in for the Newton SDK's login flow: succeeds when its credential is not empty (the user is then
// logged in with the given token prefix), else fails; the callback runs on another thread as in the SDK.
package com.mileren.newton.oauth.flows;

import android.util.Log;

import com.mileren.newton.Newton;
import com.mileren.newton.NewtonError;
import com.mileren.newton.interfaces.IBasicResponse;

public class BaseLoginFlow {
    private final Newton newton;
    private final String name;
    private final String tokenPrefix;
    private final String id;
    private final boolean valid;
    private final IBasicResponse callback;

    BaseLoginFlow(Newton newton, String name, String tokenPrefix, String id, boolean valid, IBasicResponse callback) {
        this.newton = newton;
        this.name = name;
        this.tokenPrefix = tokenPrefix;
        this.id = id;
        this.valid = valid;
        this.callback = callback;
    }

    public void startLoginFlow() {
        Log.i(Newton.TAG, "startLoginFlow " + name);
        Thread thread = new Thread(() -> {
            if (valid) {
                newton.loginSucceeded(tokenPrefix, id);
                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                Log.i(Newton.TAG, "login " + name + " failed: missing credential");
                if (callback != null) {
                    callback.onFailure(new NewtonError(name + ": missing credential"));
                }
            }
        }, "newton-login");
        thread.setDaemon(true);
        thread.start();
    }
}
