/*
 * Bridges a uni-app JavaScript page to VoiceService on Android. Each JS method packs its arguments
 * into an Intent whose "action" extra names the operation, hands it over with startService, and
 * usually answers through the callback with a JSON object of code and message. Events flow the
 * other way: broadcasts with action "com.lft.voice.EVENT" reach a non-exported receiver on the
 * application context and are forwarded to the callback saved by setEventCallback. The receiver
 * and that callback are shared fields, so setEventCallback must run before any event can reach the
 * page.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniModule;

public class VoiceModule extends UniModule {
    private static final String TAG = "VoiceModule";

    /**
     * Built lazily in setEventCallback and then reused, so every registration and unregistration
     * works on this same instance.
     */
    private BroadcastReceiver receiver;
    /**
     * The receiver reads this field when each broadcast arrives, so the callback from the latest
     * setEventCallback call gets all later events.
     */
    private JSCallback eventCallback;

    // ✅ Activity 创建时注册广播接收器
    @Override
    public void onActivityCreate() {
        super.onActivityCreate();

        Context ctx = mUniSDKInstance.getContext();
        // Nothing to register until setEventCallback has built the receiver.
        if (ctx == null || receiver == null) {
            return;
        }
        try {
            // setEventCallback may have registered it already.
            ctx.getApplicationContext().unregisterReceiver(receiver);
        } catch (Exception ignored) {}

        IntentFilter filter = new IntentFilter("com.lft.voice.EVENT");

        // 仅接收本应用发出的广播
        ContextCompat.registerReceiver(
            ctx.getApplicationContext(),
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        );
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();

        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is swallowed here.
        if (receiver != null && mUniSDKInstance != null) {
            try {
                // 接收器注册在 ApplicationContext 上，需从同一 Context 注销
                mUniSDKInstance.getContext().getApplicationContext().unregisterReceiver(receiver);
                Log.d(TAG, "广播接收器已注销");
            } catch (Exception ignored) {}
        }
    }

    // ✅ 初始化并启动语音服务
    @JSMethod(uiThread = false)
    public void start(JSONObject options, JSCallback callback) {
        // Error codes used: -1 for no context and -2 for missing microphone permission; 0 means
        // the start request was sent.
        Context context = mWXSDKInstance.getContext();
        if (context == null) {
            invokeError(callback, -1, "Context is null");
            return;
        }

        // This only checks the permission; it never asks the user for it.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            invokeError(callback, -2, "RECORD_AUDIO not granted");
            return;
        }

        // 取参数
        String uploadUrl = options.getString("uploadUrl");
        String userId = options.getString("userId");
        String token = options.getString("token");
        String acceptorId = options.getString("acceptorId");
        // getIntValue gives 0 when "gender" is missing, so the service then receives gender 0.
        int voiceGender = options.getIntValue("gender");

        Intent intent = new Intent(context, VoiceService.class);
        // The service picks its operation from this extra; the values sent by this module are
        // init_and_start, destroy, speak and set_gender.
        intent.putExtra("action", "init_and_start");
        intent.putExtra("uploadUrl", uploadUrl);
        intent.putExtra("userId", userId);
        intent.putExtra("token", token);
        intent.putExtra("acceptorId", acceptorId);
        intent.putExtra("gender", voiceGender);

        context.startService(intent);

        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("message", "语音服务已启动");
        // Success is reported as soon as startService returns, not when the service has finished
        // starting.
        callback.invoke(result);
    }

    // ✅ 停止语音服务
    @JSMethod(uiThread = false)
    public void stop(JSCallback callback) {
        Context context = mWXSDKInstance.getContext();
        // With no context the method returns without calling the callback, so the page gets no
        // reply.
        if (context == null) return;

        Intent intent = new Intent(context, VoiceService.class);
        intent.putExtra("action", "destroy");
        context.startService(intent);

        if (callback != null) {
            JSONObject res = new JSONObject();
            res.put("code", 0);
            res.put("message", "语音服务已停止");
            callback.invoke(res);
        }
    }

    // ✅ TTS 播放文字
    @JSMethod(uiThread = false)
    public void speakText(String text, JSCallback callback) {
        Context context = mWXSDKInstance.getContext();
        if (context == null) return;

        Intent intent = new Intent(context, VoiceService.class);
        intent.putExtra("action", "speak");
        intent.putExtra("text", text);
        context.startService(intent);

        if (callback != null) {
            JSONObject res = new JSONObject();
            res.put("code", 0);
            res.put("message", "TTS 已开始播放");
            callback.invoke(res);
        }
    }

    // ✅ 切换音色
    @JSMethod(uiThread = false)
    public void setVoiceGender(int gender) {
        Context context = mWXSDKInstance.getContext();
        if (context == null) return;

        Intent intent = new Intent(context, VoiceService.class);
        intent.putExtra("action", "set_gender");
        intent.putExtra("gender", gender);
        // No callback is taken, so the page learns nothing about the result.
        context.startService(intent);
    }

    // ✅ 注册事件回调，转发服务发出的广播事件
    @JSMethod(uiThread = false)
    public void setEventCallback(JSCallback callback) {
        this.eventCallback = callback;

        Log.d(TAG, "setEventCallback called");

        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    String event = intent.getStringExtra("event");
                    String data = intent.getStringExtra("data");

                    Log.d(TAG, "✅ 收到广播: event=" + event + ", data=" + data);

                    // Events that arrive while no callback is set are logged and dropped.
                    if (eventCallback == null) {
                        Log.e(TAG, "❌ eventCallback 为 null");
                        return;
                    }

                    JSONObject result = new JSONObject();
                    result.put("event", event);
                    result.put("data", data);

                    Log.d(TAG, "✅ 转发到前端: " + result.toString());

                    // invokeAndKeepAlive leaves the callback usable, so one callback can receive
                    // many events, unlike invoke.
                    eventCallback.invokeAndKeepAlive(result);
                }
            };
        }

        // 注册广播接收器
        Context ctx = mUniSDKInstance.getContext();
        if (ctx != null) {
            try {
                // Unregistering first stops repeated setEventCallback calls from registering the
                // same receiver twice; the first call throws because nothing is registered yet.
                ctx.getApplicationContext().unregisterReceiver(receiver);
            } catch (Exception ignored) {
                // 可能没注册过，忽略异常
            }

            IntentFilter filter = new IntentFilter("com.lft.voice.EVENT");

            // 仅接收本应用发出的广播
            ContextCompat.registerReceiver(
                ctx.getApplicationContext(),
                receiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            );

            Log.d(TAG, "✅ 广播接收器注册成功");
        } else {
            Log.e(TAG, "❌ Context 为 null，无法注册广播");
        }
    }

    /**
     * Error replies use the same code and message shape as success replies, so the page reads both
     * the same way.
     */
    private void invokeError(JSCallback cb, int code, String msg) {
        if (cb == null) return;

        JSONObject res = new JSONObject();
        res.put("code", code);
        res.put("message", msg);
        cb.invoke(res);
    }
}
