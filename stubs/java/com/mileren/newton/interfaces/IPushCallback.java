// Stand-in for the Newton SDK's IPushCallback (push notification opened).
package com.mileren.newton.interfaces;

import com.mileren.newton.push.PushObject;

public interface IPushCallback {
    void onSuccess(PushObject pushObject);
}
