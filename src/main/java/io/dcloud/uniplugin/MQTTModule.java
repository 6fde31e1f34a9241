/*
 * Exposes MQTT to uni-app JavaScript through module methods that run off the UI thread and share
 * one Paho MqttAndroidClient. connect() builds that client with a TLS socket factory from a
 * bundled BKS trust store and installs connection-wide callbacks. Once connected, it turns on an
 * in-memory offline buffer. subscribe, unsubscribe, publishStr, publishHex and disConnect all use
 * the client field connect() set. Results go back to JS as JSON objects with a "resultMsg" or
 * "payload" key. invokeAndKeepAlive is used where a callback must fire repeatedly, and invoke for
 * one-off answers.
 */
package io.dcloud.uniplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import uni.dcloud.io.uniplugin_mqttmodule.R;

public class MQTTModule extends UniModule {

    /**
     * Null until the first connect() and replaced on each later one. Of the JS methods, only
     * isConnected() checks for null.
     */
    MqttAndroidClient mqttAndroidClient;
    public static final String TAG = "MQTT";

    /**
     * Logs the action of each intent delivered to it.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "action = " + intent.getAction());
        }
    };

    /**
     * 使用证书创建SSL socket工厂
     */
    private SocketFactory getSocketFactory() {
        // Loads the raw resource mqtt_server as a BKS key store and builds X509 trust managers
        // from it. The TLS context then checks the server's certificate chain against that store;
        // no client key is supplied. Any failure is logged and null is returned.
        try {
            //获取指定类型实例
            KeyStore trustStore = KeyStore.getInstance("BKS");
            //证书位于raw文件夹，名为mqtt_server
            trustStore.load(mUniSDKInstance.getContext().getResources().openRawResource(R.raw.mqtt_server),
                    "123456".toCharArray());
            //创建TrustManagerFactory实例
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
            //用信任库初始化
            trustManagerFactory.init(trustStore);
            //获取此信任管理器的信任材料数组。
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            //生成SSLContext实例
            //SSLContext类是用于生成SSLSocket、SSLServerSocket和SSLEngine的工厂。
            SSLContext sslContext = SSLContext.getInstance("TLS");
            //使用信任管理器初始化
            sslContext.init(null, trustManagers, null);
            //获取TLS socket工厂
            return sslContext.getSocketFactory();

        } catch (Exception e) {
            Log.e(TAG, "cert error");
        }
        return null;
    }

    /**
     * 连接MQTT
     */
    @UniJSMethod(uiThread = false)
    public void connect(JSONObject options, final UniJSCallback callback) {
        // getString yields null for missing keys. A missing passWord fails at toCharArray inside
        // the try below and is answered as "Exception".
        String mqttserverUri = options.getString("serverUri");
        String mqttclientId = options.getString("clientId");
        String mqttUsername = options.getString("userName");
        String mqttPassword = options.getString("passWord");
        Log.i(TAG, "\"serverUri:\"+serverUri+\" clientId:\"+mqttclientId+\" mqttUsername:\"+mqttUsername+\" mqttPassword:\"+mqttPassword");

        // Releases the old client's Android-side resources before the field is reassigned; that
        // client is not disconnected here.
        if (mqttAndroidClient != null) {
            mqttAndroidClient.unregisterResources();
        }
        mqttAndroidClient = new MqttAndroidClient(mUniSDKInstance.getContext(), mqttserverUri, mqttclientId);
        // All connection-wide events go to the same JS callback, kept alive so it can fire many
        // times. It receives "connectComplete" on the first connect and on each automatic
        // reconnect, "connectionLost", message payloads, and "deliveryComplete" for publishes.
        mqttAndroidClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                Log.e(TAG, "connect to iothub complete.");
                JSONObject ret = new JSONObject();
                ret.put("resultMsg", "connectComplete");
                callback.invokeAndKeepAlive(ret);
            }

            @Override
            public void connectionLost(Throwable cause) {
                Log.e(TAG, "connection to iothub lost.");
                JSONObject ret = new JSONObject();
                ret.put("resultMsg", "connectionLost");
                callback.invokeAndKeepAlive(ret);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                Log.i(TAG, "receive message : " + message.toString());
                JSONObject ret = new JSONObject();
                ret.put("payload", message.getPayload());
                callback.invokeAndKeepAlive(ret);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Log.i(TAG, "delivery to iot hub complete.");
                JSONObject ret = new JSONObject();
                ret.put("resultMsg", "deliveryComplete");
                callback.invokeAndKeepAlive(ret);
            }
        });
        try {
            MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
            mqttConnectOptions.setUserName(mqttUsername);
            mqttConnectOptions.setPassword(mqttPassword.toCharArray());
            // Automatic reconnect plus clean session off means the broker keeps this client id's
            // session, including its subscriptions, across drops.
            mqttConnectOptions.setAutomaticReconnect(true);
            mqttConnectOptions.setCleanSession(false);
            // The later setKeepAliveInterval call replaces this one, so the connect uses 20
            // seconds; the connect attempt itself times out after 10 seconds.
            mqttConnectOptions.setKeepAliveInterval(90);
            mqttConnectOptions.setConnectionTimeout(10);
            mqttConnectOptions.setKeepAliveInterval(20);
            //使用自定义证书的SSL socket工厂
            mqttConnectOptions.setSocketFactory(getSocketFactory());

            mqttAndroidClient.connect(mqttConnectOptions, mUniSDKInstance.getContext(),
                    new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            Log.i(TAG, "connect to iot hub success.");
                            JSONObject ret = new JSONObject();
                            // Offline buffering is set only after a successful connect. Up to 100
                            // messages published while disconnected are held in memory, not
                            // persisted, for sending on reconnect. With deletion of oldest
                            // messages off, a full buffer refuses new messages instead of dropping
                            // old ones.
                            DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                            disconnectedBufferOptions.setBufferEnabled(true);
                            disconnectedBufferOptions.setBufferSize(100);
                            disconnectedBufferOptions.setPersistBuffer(false);
                            disconnectedBufferOptions.setDeleteOldestMessages(false);
                            try {
                                mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
                            } catch (Exception e ) {
                                JSONObject ret1 = new JSONObject();
                                ret1.put("resultMsg", "setBufferOpts error");
                                // The one-shot invoke ends this path, and "connect success" is not
                                // sent.
                                callback.invoke(ret1);
                                return;
                            }
                            ret.put("resultMsg", "connect success");
                            callback.invokeAndKeepAlive(ret);
                        }
                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            JSONObject ret = new JSONObject();
                            ret.put("resultMsg", "connect fail");
                            callback.invoke(ret);
                            Log.e(TAG, "connect to iothub failed" + exception.toString());
                        }
                    });
        } catch (MqttException e) {
            e.printStackTrace();
            Log.e(TAG, "connect to iothub failed" + e.toString());
            JSONObject ret = new JSONObject();
            ret.put("resultMsg", "MqttException");
            callback.invoke(ret);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "connect to iothub failed" + e.toString());
            JSONObject ret = new JSONObject();
            ret.put("resultMsg", "Exception");
            callback.invoke(ret);
        }
    }
    /**
     * 订阅消息
     *
     */
    @UniJSMethod(uiThread = false)
    public void subscribe(String topic, int qos, final UniJSCallback callback, final UniJSCallback callbackdata) {
        try {
            mqttAndroidClient.subscribe(topic, qos, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.i(TAG, "subscribe topic success.");
                    JSONObject ret = new JSONObject();
                    ret.put("resultMsg", "subscribe topic success.");
                    callback.invoke(ret);
                }
                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(TAG, "subscribe topic failed.");
                    JSONObject ret = new JSONObject();
                    ret.put("resultMsg", "subscribe topic failed.");
                    callback.invoke(ret);
                }
            });
            mqttAndroidClient.subscribe(topic, qos, new IMqttMessageListener() {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    Log.i(TAG, "Message: " + topic + " : " + new String(message.getPayload()));
                    JSONObject ret = new JSONObject();
                    ret.put("payload", message.getPayload());
                    callbackdata.invokeAndKeepAlive(ret);
                }
            });
        } catch (MqttException e) {
            Log.e(TAG, "Exception whilst subscribing ");
            e.printStackTrace();
            JSONObject ret = new JSONObject();
            ret.put("resultMsg", "Exception whilst subscribing");
            callback.invoke(ret);
        }
    }

    /**
     * 取消订阅
     */

    @UniJSMethod(uiThread = false)
    public void unsubscribe(String topic, final UniJSCallback callback, final UniJSCallback callbackdata) {
        try {
            mqttAndroidClient.unsubscribe(topic, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.i(TAG, "unsubscribe topic success.");
                    JSONObject ret = new JSONObject();
                    ret.put("resultMsg", "unsubscribe topic success.");
                    callback.invoke(ret);
                }
                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(TAG, "unsubscribe topic failed.");
                    JSONObject ret = new JSONObject();
                    ret.put("resultMsg", "unsubscribe topic failed.");
                    callback.invoke(ret);
                }
            });
        } catch (MqttException e) {
            Log.e(TAG, "Exception whilst unsubscribing ");
            e.printStackTrace();
            JSONObject ret = new JSONObject();
            ret.put("resultMsg", "Exception whilst unsubscribing");
            callback.invoke(ret);
        }
    }

    /**
     * 主题发布字符串消息
     *
     */
    @UniJSMethod(uiThread = false)
    public void publishStr(JSONObject options, final UniJSCallback callback) {
        // fastjson's primitive getters give qos 0 and retained false when those keys are missing.
        // The payload is sent as bytes in the platform default charset.
        String topic = options.getString("topic");
        String message = options.getString("payload");
        int qos = options.getIntValue("qos");
        boolean retained = options.getBooleanValue("retained");
        try {
            MqttMessage send_message = new MqttMessage();
            send_message.setPayload(message.getBytes());
            send_message.setQos(qos);
            send_message.setRetained(retained);
            // publish is asynchronous, so the reply below only reports whether the client was
            // connected just after queuing. Delivery is reported by the connection callback's
            // "deliveryComplete". While disconnected, after a successful connect, the message goes
            // to the offline buffer and the reply is "not connected".
            mqttAndroidClient.publish(topic, send_message);
            if(!mqttAndroidClient.isConnected()) {
                JSONObject ret = new JSONObject();
                Log.i(TAG, "not connected");
                ret.put("resultMsg", "not connected");
                callback.invoke(ret);
            } else {
                JSONObject ret = new JSONObject();
                Log.i(TAG, "publish finished");
                ret.put("resultMsg", "publish finished");
                callback.invoke(ret);
            }
        } catch (MqttException e) {
            System.err.println("Error Publishing: " + e.getMessage());
            e.printStackTrace();
            JSONObject ret = new JSONObject();
            ret.put("resultMsg", "Error Publishing: " + e.getMessage());
            callback.invoke(ret);
        }
    }

    /**
     * Turns a hex string such as "0A 1f" into bytes: removing spaces gives "0A1f", and each pair
     * becomes one byte, 0x0A and then (1<<4)+15 = 0x1F. With an odd digit count such as "ABC", the
     * array holds one byte and reading the last pair's second digit throws
     * StringIndexOutOfBoundsException, which publishHex catches.
     */
    public byte[] hexStringToByteArray(String s) {
        // 去掉空格
        String newStr = s.replaceAll(" ", "");
        int len = newStr.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // 两位一组，表示一个字节,把这样表示的16进制字符串，还原成一个字节
            data[i / 2] = (byte) ((Character.digit(newStr.charAt(i), 16) << 4)
                    + Character.digit(newStr.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * 主题发布16进制字符串消息
     *
     */
    @UniJSMethod(uiThread = false)
    public void publishHex(JSONObject options, final UniJSCallback callback) {
        // Same option handling as publishStr; only the payload encoding differs.
        String topic = options.getString("topic");
        String message = options.getString("payload");
        int qos = options.getIntValue("qos");
        boolean retained = options.getBooleanValue("retained");
        try {
            byte[] send_message = hexStringToByteArray(message);
            MqttMessage mqttMessage = new MqttMessage(send_message);
            mqttMessage.setQos(qos);
            mqttMessage.setRetained(retained);
            // As in publishStr, the reply reflects connection state, not delivery.
            mqttAndroidClient.publish(topic, mqttMessage);
            if(!mqttAndroidClient.isConnected()) {
                JSONObject ret = new JSONObject();
                Log.i(TAG, "not connected");
                ret.put("resultMsg", "not connected");
                callback.invoke(ret);
            } else {
                JSONObject ret = new JSONObject();
                Log.i(TAG, "publish finished");
                ret.put("resultMsg", "publish finished");
                callback.invoke(ret);
            }
        } catch (MqttException | StringIndexOutOfBoundsException e) {
            System.err.println("Error Publishing: " + e.getMessage());
            e.printStackTrace();
            JSONObject ret = new JSONObject();
            ret.put("resultMsg", "Error Publishing: " + e.getMessage());
            callback.invoke(ret);
        }
    }

    /**
     * 关闭MQTT连接
     */
    @UniJSMethod(uiThread = false)
    public void disConnect(final UniJSCallback callback) {
        try {
            // disconnect() starts an asynchronous disconnect, and success is reported as soon as
            // the call returns rather than when it completes.
            mqttAndroidClient.disconnect();
            JSONObject ret = new JSONObject();
            Log.i(TAG, "disconnect success");
            ret.put("resultMsg", "disconnect success");
            callback.invoke(ret);
        } catch (MqttException e) {
            Log.e(TAG, "disconnect error");
            e.printStackTrace();
            JSONObject ret = new JSONObject();
            ret.put("resultMsg", "disconnect error");
            callback.invoke(ret);
        }
    }

    /**
     * 检测MQTT连接
     */
    @UniJSMethod(uiThread = false)
    public void isConnected(final UniJSCallback callback) {
        // Unlike the other methods, this one copes with a client that was never created.
        if(mqttAndroidClient == null || !mqttAndroidClient.isConnected()) {
            JSONObject ret = new JSONObject();
            ret.put("resultMsg", "not connected");
            callback.invoke(ret);
        } else {
            JSONObject ret = new JSONObject();
            ret.put("resultMsg", "is connected");
            callback.invoke(ret);
        }
    }
}
