/*
 * Stand-in for the uni-app host (io.dcloud), which no registry serves: only what the plug-in calls.
 * The host makes one instance per page and hands it to each module it creates.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {

    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
