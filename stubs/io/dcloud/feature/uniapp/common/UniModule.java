// Stand-in for the uni-app runtime's module base class (the host program, served by no registry): only what the
// plug-in's modules use. The host creates a module, then hands it the instance it runs in.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
