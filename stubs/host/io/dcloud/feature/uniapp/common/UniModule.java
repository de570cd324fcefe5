/*
 * Stand-in for the uni-app host (io.dcloud), which no registry serves: only what the plug-in calls.
 * The host fills mUniSDKInstance after it creates the module.
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {

    public UniSDKInstance mUniSDKInstance;
}
