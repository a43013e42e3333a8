// Stand-in for the uni-app host's callback to the page (the uni-app host is not served).
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
