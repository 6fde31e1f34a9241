/*
 * Stand-in for the uni-app host's callback into the page's JavaScript. The host implements it.
 */
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

public interface UniJSCallback extends JSCallback {
}
