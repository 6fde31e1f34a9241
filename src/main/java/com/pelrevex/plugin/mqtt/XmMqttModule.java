/*
 * Bridges a uni-app JavaScript layer to an Eclipse Paho Android MQTT client. connect builds a
 * single shared client and stores two JS callbacks. The module then registers itself as that
 * client's MqttCallbackExtended, so connection events go to the first callback and incoming
 * messages to the second, both kept alive for repeated calls. The publish, subscribe and
 * unsubscribe methods all reuse the same client and refuse to run unless it is connected, and
 * disConnect clears it again. Every outcome reaches JS as a Result object, and restartApp is a
 * separate helper that relaunches the host app.
 */
package com.pelrevex.plugin.mqtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.pelrevex.plugin.mqtt.model.Result;
import com.pelrevex.plugin.mqtt.utils.ByteTool;
import com.pelrevex.plugin.mqtt.utils.SSLUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

/**
 * Serves as the JS-callable module and as the client's event listener, so the MQTT state lives in
 * this one instance's fields.
 */
public class XmMqttModule extends UniModule implements MqttCallbackExtended {

    /**
     * Set by connect and kept alive, it first gets the connect success or failure, then every
     * later connectionLost and connectComplete event.
     */
    private UniJSCallback connectCallback;
    /**
     * Taken from connect's second callback argument; when it is null, messageArrived drops
     * incoming messages without reporting them.
     */
    private UniJSCallback dataCallback;
    /**
     * Null until connect runs; each connect replaces it, and a successful disConnect sets it back
     * to null.
     */
    private MqttAndroidClient client;

    /**
     * Runs off the UI thread; the early validation failures below use invoke, which releases the
     * callback after one call, because no connection attempt follows them.
     */
    @UniJSMethod(uiThread = false)
    public void connect(JSONObject param, final UniJSCallback callback, UniJSCallback callback2) {
        // Without a callback there is no way to report anything, so the call returns silently.
        if (callback == null) {
            return;
        }

        if (param == null || param.isEmpty()) {
            callback.invoke(new Result<>(false, "onError", "JSON参数不能为空！"));
            return;
        }
        String serverURI = param.getString("serverURI");
        if (TextUtils.isEmpty(serverURI)) {
            callback.invoke(new Result<>(false, "onError", "serverURI不能为空！"));
            return;
        }
        String clientId = param.getString("clientId");
        if (TextUtils.isEmpty(clientId)) {
            callback.invoke(new Result<>(false, "onError", "clientId不能为空！"));
            return;
        }
        JSONObject connectOptions = param.getJSONObject("connectOptions");
        if (connectOptions == null || connectOptions.isEmpty()) {
            callback.invoke(new Result<>(false, "onError", "connectOptions不能为空！"));
            return;
        }
        String userName = connectOptions.getString("userName");
        String passWord = connectOptions.getString("passWord");
        boolean cleanSession = connectOptions.getBooleanValue("cleanSession");
        boolean automaticReconnect = connectOptions.getBooleanValue("automaticReconnect");
        int connectionTimeout = connectOptions.getIntValue("connectionTimeout");
        // Values under 10 are raised to 10, so an absent key (read as 0) or 5 both become 10,
        // while 30 stays 30; keepAliveInterval below follows the same rule.
        if (connectionTimeout < 10) {
            connectionTimeout = 10;
        }
        int keepAliveInterval = connectOptions.getIntValue("keepAliveInterval");
        if (keepAliveInterval < 10) {
            keepAliveInterval = 10;
        }
        // An absent key reads as 0, which Paho treats as its default version, trying 3.1.1 first
        // and falling back to 3.1.
        int mqttVersion = connectOptions.getIntValue("mqttVersion");
        try {
            // The old client is detached before anything else so its late events cannot reach the
            // JS callbacks that this call is about to replace.
            if (client != null) {
                client.setCallback(null);
                // Disconnect errors are swallowed here so that a broken old session cannot stop
                // the new connect. A client that is not connected is first closed, which ends an
                // automatic reconnect under the same client id; the disconnect then lets the
                // service drop it, so a new client with that id starts afresh.
                try {
                    if (!client.isConnected()) {
                        client.close();
                    }
                    client.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Releases the old client's binding to the Paho Android service before the
                // reference is dropped.
                client.unregisterResources();
                client = null;
            }
            // Uses the application context so that the client's service binding is not tied to the
            // lifetime of the current page's context.
            client = new MqttAndroidClient(
                    mUniSDKInstance.getContext().getApplicationContext(),
                    serverURI,
                    clientId
            );
            MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
            mqttConnectOptions.setCleanSession(cleanSession);
            //ssl
            JSONObject sslOptions = connectOptions.getJSONObject("ssl");
            if (sslOptions != null && !sslOptions.isEmpty()) {
                String caPath = sslOptions.getString("caPath");
                String crtPath = sslOptions.getString("crtPath");
                String keyPath = sslOptions.getString("keyPath");
                String password = sslOptions.getString("password");
                // TLS is set up only when caPath is given; without it, any crtPath, keyPath or
                // password are ignored and the server URI's own scheme decides the transport.
                if (!TextUtils.isEmpty(caPath)) {
                    SSLSocketFactory sslSocketFactory;
                    try {
                        // A client certificate is used only when crtPath, keyPath and password are
                        // all non-empty; if any one is missing, the factory trusts the CA alone.
                        if (!TextUtils.isEmpty(crtPath) && !TextUtils.isEmpty(keyPath) && !TextUtils.isEmpty(password)) {
                            sslSocketFactory = SSLUtils.getSocketFactory(caPath, crtPath, keyPath, password);
                        } else {
                            sslSocketFactory = SSLUtils.getSingleSocketFactory(caPath);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Reports the SSL setup error once and returns before connect is
                        // attempted.
                        callback.invoke(new Result<>(false, "onError", "ssl异常" + e.getMessage()));
                        return;
                    }
                    mqttConnectOptions.setSocketFactory(sslSocketFactory);
                }
            }
            //others
            if (!TextUtils.isEmpty(userName)) {
                mqttConnectOptions.setUserName(userName);
            }
            if (!TextUtils.isEmpty(passWord)) {
                mqttConnectOptions.setPassword(passWord.toCharArray());
            }
            mqttConnectOptions.setConnectionTimeout(connectionTimeout);// 设置连接超时时间
            mqttConnectOptions.setKeepAliveInterval(keepAliveInterval);// 设置发送心跳消息间隔
            mqttConnectOptions.setAutomaticReconnect(automaticReconnect);
            mqttConnectOptions.setMqttVersion(mqttVersion);
            // The will is read from the top-level param, not from connectOptions. Its payload, qos
            // and retained default to empty, 0 and false when absent.
            JSONObject will = param.getJSONObject("will");
            if (will != null && !will.isEmpty()) {
                String topic = will.getString("topic");
                String payload = will.getString("payload");
                int qos = will.getIntValue("qos");
                boolean retained = will.getBooleanValue("retained");
                // A missing payload becomes an empty byte array; qos and retained fall back to 0
                // and false when absent.
                mqttConnectOptions.setWill(topic, payload == null ? new byte[0] : payload.getBytes(), qos, retained);
            }
            // Both callbacks are stored and the listener is registered before connect, so events
            // that fire while the connection is still being made already find them.
            dataCallback = callback2;
            connectCallback = callback;
            client.setCallback(this);
            client.connect(mqttConnectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // Kept alive rather than invoked once, because connectCallback is this same
                    // object and will later receive connectionLost and connectComplete.
                    callback.invokeAndKeepAlive(new Result<>(true, "onSuccess"));
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    exception.printStackTrace();
                    callback.invokeAndKeepAlive(new Result<>(false, "onFailure", exception.getMessage()));
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
            callback.invoke(new Result<>(false, "onException", e.getLocalizedMessage()));
        }
    }

    /**
     * Answers synchronously with a code: 0 when connected, 1 when a client exists but is not
     * connected, 2 when connect has never built one.
     */
    @UniJSMethod(uiThread = false)
    public Result isConnected() {
        if (client != null) {
            if (client.isConnected()) {
                return new Result<>(true, "已连接", 0);
            } else {
                return new Result<>(false, "未连接", 1);
            }
        } else {
            return new Result<>(false, "未初始化", 2);
        }
    }

    /**
     * Runs on the UI thread, since the annotation leaves uiThread at its default.
     */
    @UniJSMethod
    public void disConnect(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (client != null) {
            // Detaching first means this deliberate disconnect does not raise connectionLost on
            // the JS side.
            client.setCallback(null);
            try {
                client.disconnect();
                client.unregisterResources();
                // Reached only if disconnect did not throw; on an exception the client field stays
                // set but no longer forwards events to this module.
                client = null;
                callback.invoke(new Result<>(true, "断开连接成功"));
            } catch (MqttException e) {
                e.printStackTrace();
                callback.invoke(new Result<>(false, "断开连接异常", e.getMessage()));
            }
        } else {
            callback.invoke(new Result<>(false, "未连接，断开连接失败"));
        }
    }

    @UniJSMethod(uiThread = false)
    public void publishStr(JSONObject param, final UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        // The connection check comes before the parameter checks, so an unconnected call reports
        // that state even when the parameters are missing too.
        if (client == null || !client.isConnected()) {
            callback.invoke(new Result<>(false, "onError", "未连接，请先连接"));
            return;
        }
        if (param == null || param.isEmpty()) {
            callback.invoke(new Result<>(false, "onError", "请传入JSON参数"));
            return;
        }
        String topic = param.getString("topic");
        String payload = param.getString("payload");
        if (TextUtils.isEmpty(payload)) {
            callback.invoke(new Result<>(false, "onError", "payload不能为空！"));
            return;
        }
        // qos and retained default to 0 and false when absent.
        int qos = param.getIntValue("qos");
        boolean retained = param.getBooleanValue("retained");
        try {
            // 消息发布所需参数
            MqttMessage message = new MqttMessage();
            message.setQos(qos);// 消息遵循的服务质量
            message.setRetained(retained);// 是否保留消息
            // String.getBytes uses the platform default charset, which is UTF-8 on Android.
            message.setPayload(payload.getBytes());
            // The listener invokes the callback once on completion, unlike connect's kept-alive
            // callback.
            client.publish(topic, message, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    callback.invoke(new Result<>(true, "onSuccess"));
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    exception.printStackTrace();
                    callback.invoke(new Result<>(false, "onFailure", exception.getMessage()));
                }
            });
        } catch (MqttPersistenceException e) {
            e.printStackTrace();
            callback.invoke(new Result<>(false, "onException", e.getMessage()));
        } catch (MqttException e) {
            e.printStackTrace();
            callback.invoke(new Result<>(false, "onException", e.getMessage()));
        }
    }

    @UniJSMethod(uiThread = false)
    public void publishHex(JSONObject param, final UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (client == null || !client.isConnected()) {
            callback.invoke(new Result<>(false, "onError", "未连接，请先连接"));
            return;
        }
        if (param == null || param.isEmpty()) {
            callback.invoke(new Result<>(false, "onError", "请传入JSON参数"));
            return;
        }
        String topic = param.getString("topic");
        String payload = param.getString("payload");
        if (TextUtils.isEmpty(payload)) {
            callback.invoke(new Result<>(false, "onError", "payload不能为空！"));
            return;
        }
        int qos = param.getIntValue("qos");
        boolean retained = param.getBooleanValue("retained");
        // The payload string is turned into bytes by ByteTool.Hex2Bytes; a null or empty result is
        // reported as a payload error and nothing is published.
        byte[] bs = ByteTool.Hex2Bytes(payload);
        if (bs == null || bs.length == 0) {
            callback.invoke(new Result<>(false, "onError", "payload错误，转byte[]失败！"));
            return;
        }
        try {
            // 消息发布所需参数
            MqttMessage message = new MqttMessage();
            message.setQos(qos);// 消息遵循的服务质量
            message.setRetained(retained);// 是否保留消息
            message.setPayload(bs);
            client.publish(topic, message, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    callback.invoke(new Result<>(true, "onSuccess"));
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    exception.printStackTrace();
                    callback.invoke(new Result<>(false, "onFailure", exception.getMessage()));
                }
            });
        } catch (MqttPersistenceException e) {
            e.printStackTrace();
            callback.invoke(new Result<>(false, "onException", e.getMessage()));
        } catch (MqttException e) {
            e.printStackTrace();
            callback.invoke(new Result<>(false, "onException", e.getMessage()));
        }
    }

    @UniJSMethod(uiThread = false)
    public void subscribe(JSONObject param, final UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (param == null || param.isEmpty()) {
            callback.invoke(new Result<>(false, "onError", "JSON参数不能为空！"));
            return;
        }
        String topic = param.getString("topic");
        if (TextUtils.isEmpty(topic)) {
            callback.invoke(new Result<>(false, "onError", "topic不能为空！"));
            return;
        }
        // An absent qos reads as 0.
        int qos = param.getIntValue("qos");
        if (client != null && client.isConnected()) {
            try {
                // Success means the subscription was acknowledged; matching messages then arrive
                // through messageArrived and dataCallback, not through this callback.
                client.subscribe(topic, qos, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        callback.invoke(new Result<>(true, "onSuccess"));
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        exception.printStackTrace();
                        callback.invoke(new Result<>(false, "onFailure", exception.getMessage()));
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
                callback.invoke(new Result<>(false, "onException", e.getMessage()));
            }
        } else {
            callback.invoke(new Result<>(false, "onError", "未连接，请先连接"));
        }
    }

    @UniJSMethod(uiThread = false)
    public void unsubscribe(JSONObject param, final UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        if (param == null || param.isEmpty()) {
            callback.invoke(new Result<>(false, "onError", "JSON参数不能为空！"));
            return;
        }
        String topic = param.getString("topic");
        if (TextUtils.isEmpty(topic)) {
            callback.invoke(new Result<>(false, "onError", "topic不能为空！"));
            return;
        }
        if (client != null && client.isConnected()) {
            try {
                // Unlike subscribe, no qos is read; only the topic string identifies which
                // subscription to remove.
                client.unsubscribe(topic, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        callback.invoke(new Result<>(true, "onSuccess"));
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        exception.printStackTrace();
                        callback.invoke(new Result<>(false, "onFailure", exception.getMessage()));
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
                callback.invoke(new Result<>(false, "onException", e.getMessage()));
            }
        } else {
            callback.invoke(new Result<>(false, "onError", "未连接，请先连接"));
        }
    }

    /**
     * Runs on the UI thread and ends the current process.
     */
    @UniJSMethod(uiThread = true)
    public void restartApp() {
        // Uses the package's launcher intent, so the restart reopens the app's main entry
        // activity.
        Intent intent = mUniSDKInstance.getContext().getPackageManager()
                .getLaunchIntentForPackage(mUniSDKInstance.getContext().getPackageName());
        PendingIntent restartIntent = PendingIntent.getActivity(
                mUniSDKInstance.getContext().getApplicationContext(),
                0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) mUniSDKInstance.getContext().getSystemService(Context.ALARM_SERVICE);
        // The alarm is held by the system AlarmManager, so it still fires after this process
        // exits; RTC schedules it one second (1000 ms) from now without waking a sleeping device.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
        System.exit(0);
    }

    /**
     * Called by Paho when an established connection drops unexpectedly; the null check keeps a
     * missing cause from throwing, passing a null message instead.
     */
    @Override
    public void connectionLost(Throwable cause) {
        if (connectCallback != null) {
            connectCallback.invokeAndKeepAlive(new Result<>(true, "connectionLost", cause == null ? null : cause.getMessage()));
        }
    }

    /**
     * Each message is wrapped as a topic plus a message object with messageId, qos and payload,
     * then sent through the kept-alive dataCallback.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        if (dataCallback != null) {
            JSONObject data = new JSONObject();
            data.put("topic", topic);
            JSONObject msg = new JSONObject();
            msg.put("messageId", message.getId());
            msg.put("qos", message.getQos());
            // The payload bytes are passed through ByteTool.Bytes2Hex before being handed to JS as
            // a string.
            msg.put("payload", ByteTool.Bytes2Hex(message.getPayload()));
            data.put("message", msg);
            dataCallback.invokeAndKeepAlive(new Result<>(true, "messageArrived", data));
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }

    /**
     * Fires after the initial connect and, when automaticReconnect is on, after each automatic
     * reconnect; the reconnect flag tells the two apart.
     */
    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        if (connectCallback != null) {
            JSONObject data = new JSONObject();
            data.put("reconnect", reconnect);
            data.put("serverURI", serverURI);
            connectCallback.invokeAndKeepAlive(new Result<>(true, "connectComplete", data));
        }
    }
}
