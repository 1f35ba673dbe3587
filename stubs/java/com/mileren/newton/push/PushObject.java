// Stand-in for the Newton SDK's PushObject: the push notification handed to IPushCallback.
package com.mileren.newton.push;

public class PushObject {
}
