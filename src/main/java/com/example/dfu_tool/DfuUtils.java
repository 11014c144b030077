/*
 * Exposes the firmware update to uni-app JavaScript as a module; each method forwards to this
 * module's own ControllerOTAService with the module instance's context. The startUpdateByZip
 * overloads treat filePath as a local path, and the startUpdate overloads treat it as a URL to
 * download first.
 */
package com.example.dfu_tool;

import com.example.dfu_tool.util.Result;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class DfuUtils extends UniModule {
    /**
     * One per module instance, so its controller and initiator are separate from getInstance's,
     * while the progress callback stays static and shared.
     */
    private final ControllerOTAService otaService = new ControllerOTAService();

    public void DfuUtils() {
        mUniSDKInstance.onActivityCreate();
    }

    @JSMethod(uiThread = false)
    public Result startUpdateByZip(String deviceName, String deviceAddress, String filePath) {
        return otaService.startUpdate(mUniSDKInstance.getContext(), deviceName, deviceAddress, filePath, null, false);
    }

    @JSMethod(uiThread = false)
    public Result startUpdateByZip(String deviceName, String deviceAddress, String filePath, UniJSCallback listener) {
        return otaService.startUpdate(mUniSDKInstance.getContext(), deviceName, deviceAddress, filePath, listener, false);
    }

    @JSMethod(uiThread = false)
    public Result startUpdate(String deviceName, String deviceAddress, String filePath) {
        return otaService.startUpdate(mUniSDKInstance.getContext(), deviceName, deviceAddress, filePath, null, true);
    }

    @JSMethod(uiThread = false)
    public Result startUpdate(String deviceName, String deviceAddress, String filePath, UniJSCallback listener) {
        return otaService.startUpdate(mUniSDKInstance.getContext(), deviceName, deviceAddress, filePath, listener, true);
    }

    @JSMethod(uiThread = false)
    public void pauseUpdate() {
        otaService.pauseUpdate(mUniSDKInstance.getContext());
    }

    @JSMethod(uiThread = false)
    public void abortUpdate() {
        otaService.abortUpdate(mUniSDKInstance.getContext());
    }

    @JSMethod(uiThread = false)
    public void disposeUpdate() {
        otaService.disposeUpdate(mUniSDKInstance.getContext());
    }


    @JSMethod(uiThread = false)
    public void test(UniJSCallback callback){
       // Invokes the callback once with a fixed text; no update is involved.
       callback.invoke("进来了！！！！！！！！！！！！！！！！！！！！！");
    }
}
