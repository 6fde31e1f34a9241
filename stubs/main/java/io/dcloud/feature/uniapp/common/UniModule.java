/*
 * Stand-in for the uni-app host's module base class (the uni-app runtime is a host program that no
 * registry serves). The host sets the instance fields and calls the activity hooks.
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;
    public UniSDKInstance mWXSDKInstance;

    public void onActivityCreate() {
    }

    public void onActivityDestroy() {
    }
}
