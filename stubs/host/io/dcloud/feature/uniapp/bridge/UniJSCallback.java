/*
 * Stand-in for the uni-app host (io.dcloud), which no registry serves: only what the plug-in calls.
 * The host hands the value given to invoke back to the page's JavaScript callback.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {

    void invoke(Object data);
}
