package com.pelrevex.plugin.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.HostTest;
import io.dcloud.feature.uniapp.UniHost;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class XmMqttModuleTest extends HostTest {
    /**
     * Connect results are recorded under #1, and incoming messages and connection events under #2.
     */
    private static final String CONNECT = "XmMqttModule.connect#1";
    private static final String EVENTS = "XmMqttModule.connect#2";

    private int isConnected() throws Exception {
        return ((JSONObject) JSON.toJSON(call("XmMqttModule", "isConnected", "[]"))).getIntValue("data");
    }

    @Test
    public void connectChecksItsArguments() throws Exception {
        // Each pair gives connect arguments that lack one more required field, paired with the
        // error text expected back.
        String[][] checks = {{"{}", "JSON参数不能为空"}, {"{\"clientId\":\"c\"}", "serverURI不能为空"},
                {"{\"serverURI\":\"tcp://127.0.0.1:1883\"}", "clientId不能为空"},
                {"{\"serverURI\":\"tcp://127.0.0.1:1883\",\"clientId\":\"c\"}", "connectOptions不能为空"}};
        for (String[] check : checks) {
            call("XmMqttModule", "connect", "[" + check[0] + "]");
            assertTrue(said(CONNECT).contains(check[1]));
        }
        // An unreadable caPath makes the TLS setup fail before any connection is attempted.
        call("XmMqttModule", "connect", "[{\"serverURI\":\"ssl://localhost:8883\",\"clientId\":\"c\","
                + "\"connectOptions\":{\"ssl\":{\"caPath\":\"missing/ca.crt\"}}}]");
        assertTrue(said(CONNECT).contains("ssl异常"));
        assertEquals(1, isConnected());
        // Nothing listens on port 1, so the attempt ends in onFailure.
        call("XmMqttModule", "connect", "[{\"serverURI\":\"tcp://127.0.0.1:1\",\"clientId\":\"c\",\"connectOptions\":{\"cleanSession\":true}}]");
        await(CONNECT, "onFailure");
    }

    @Test
    public void subscribesPublishesAndDisconnects() throws Exception {
        assertEquals(2, isConnected());
        call("XmMqttModule", "connect", "[{\"serverURI\":\"tcp://127.0.0.1:1883\",\"clientId\":\"xm-test\","
                + "\"connectOptions\":{\"cleanSession\":true,\"userName\":\"u\",\"passWord\":\"p\"},\"will\":{\"topic\":\"xm/will\"}}]");
        await(CONNECT, "connectComplete");
        assertEquals(0, isConnected());

        MqttClient other = new MqttClient("tcp://127.0.0.1:1883", "xm-other", new MemoryPersistence());
        other.connect();
        List<byte[]> received = new CopyOnWriteArrayList<>();
        other.subscribe("xm/out", 1, (topic, message) -> received.add(message.getPayload()));
        call("XmMqttModule", "subscribe", "[{\"topic\":\"xm/in\",\"qos\":1}]");
        await("XmMqttModule.subscribe#1", "onSuccess");
        other.publish("xm/in", "hi".getBytes(), 1, false);
        // Incoming payloads arrive as upper-case hex, so the bytes 0x68 0x69 sent as "hi" show up
        // as "6869".
        await(EVENTS, "\"payload\":\"6869\"");

        call("XmMqttModule", "publishStr", "[{\"topic\":\"xm/out\",\"payload\":\"hello\",\"qos\":1}]");
        call("XmMqttModule", "publishHex", "[{\"topic\":\"xm/out\",\"payload\":\"0A0B\",\"qos\":1}]");
        await("XmMqttModule.publishHex#1", "onSuccess");
        // Three digits is an odd length, so this payload is rejected and never published.
        call("XmMqttModule", "publishHex", "[{\"topic\":\"xm/out\",\"payload\":\"0A0\",\"qos\":1}]");
        assertTrue(said("XmMqttModule.publishHex#1").contains("payload错误"));
        UniHost.pump(500);
        // Exactly two messages arrive, because the odd-length payload was never sent.
        assertEquals(2, received.size());
        assertArrayEquals("hello".getBytes(), received.get(0));
        assertArrayEquals(new byte[] {0x0A, 0x0B}, received.get(1));

        call("XmMqttModule", "unsubscribe", "[{\"topic\":\"xm/in\"}]");
        await("XmMqttModule.unsubscribe#1", "onSuccess");
        other.publish("xm/in", "late".getBytes(), 1, false);
        UniHost.pump(500);
        // After unsubscribing, the hex of "late" must never appear in the events.
        assertFalse(said(EVENTS).contains("6C617465"));
        other.disconnect();

        call("XmMqttModule", "disConnect", "[]");
        await("XmMqttModule.disConnect#0", "断开连接成功");
        assertEquals(2, isConnected());
    }

    @Test
    public void connectingAgainEndsTheOldClientsReconnecting() throws Exception {
        // The format arguments are the broker host and the automaticReconnect flag.
        String connect = "[{\"serverURI\":\"tcp://%s:1883\",\"clientId\":\"xm-again\","
                + "\"connectOptions\":{\"cleanSession\":true,\"automaticReconnect\":%b}}]";
        call("XmMqttModule", "connect", String.format(connect, "127.0.0.1", true));
        await(CONNECT, "connectComplete");
        // A second client with the same client id makes the broker drop the module's session,
        // which produces connectionLost.
        MqttClient sameId = new MqttClient("tcp://127.0.0.1:1883", "xm-again", new MemoryPersistence());
        sameId.connect();
        sameId.disconnect();
        await(CONNECT, "connectionLost");
        // The second connect uses another host name and turns automatic reconnect off.
        call("XmMqttModule", "connect", String.format(connect, "localhost", false));
        await(CONNECT, "connectComplete");
        UniHost.pump(3000);
        // This holds only if the answers under CONNECT start afresh with the second connect and
        // the first client does not reconnect and get dropped again within 3 s.
        assertFalse(said(CONNECT).contains("connectionLost"));
        assertEquals(0, isConnected());
    }

    @Test
    public void connectsOverTls() throws Exception {
        call("XmMqttModule", "connect", "[{\"serverURI\":\"ssl://localhost:8883\",\"clientId\":\"xm-tls\","
                + "\"connectOptions\":{\"ssl\":{\"caPath\":\"broker/certs/ca.crt\"}}}]");
        await(CONNECT, "ssl://localhost:8883");
        // This broker on 8884 also wants the client certificate and the key protected by the given
        // password.
        call("XmMqttModule", "connect", "[{\"serverURI\":\"ssl://localhost:8884\",\"clientId\":\"xm-cert\","
                + "\"connectOptions\":{\"ssl\":{\"caPath\":\"broker/certs/ca.crt\",\"crtPath\":\"broker/certs/client.crt\","
                + "\"keyPath\":\"broker/certs/client.key\",\"password\":\"client123\"}}}]");
        await(CONNECT, "ssl://localhost:8884");
        assertEquals(0, isConnected());
    }

    @Test
    public void restartAppSetsTheAlarmAndExits() throws Exception {
        // restartApp answers with the exit status and the alarm intent it scheduled, and the host
        // records that the process exited.
        JSONObject exit = (JSONObject) call("XmMqttModule", "restartApp", "[]");
        assertTrue(host.exited);
        assertEquals(0, exit.getIntValue("status"));
        assertTrue(exit.getString("alarmIntent").contains("UniPageActivity"));
    }
}
