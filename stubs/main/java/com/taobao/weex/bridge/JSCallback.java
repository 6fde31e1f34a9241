/*
 * Stand-in for the uni-app host's (weex) callback into the page's JavaScript: invoke answers once,
 * invokeAndKeepAlive keeps the callback for later answers. The host implements it.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
