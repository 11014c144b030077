// Stand-in for the uni-app runtime's page instance that a module runs in (the host program, served by no registry):
// only the members the plug-in's modules call.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    /** The app's Activity that hosts the page. */
    public Context getContext() {
        return context;
    }

    /** The host's lifecycle notice; this stand-in keeps no page lifecycle. */
    public void onActivityCreate() {
    }
}
