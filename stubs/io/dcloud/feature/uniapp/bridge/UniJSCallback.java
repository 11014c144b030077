// Stand-in for the uni-app runtime's JavaScript callback (the host program, served by no registry): the host hands
// one in for a JavaScript function argument.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Hands the value to the JavaScript function, which is then released. */
    void invoke(Object data);

    /** Hands the value to the JavaScript function, which stays callable. */
    void invokeAndKeepAlive(Object data);
}
