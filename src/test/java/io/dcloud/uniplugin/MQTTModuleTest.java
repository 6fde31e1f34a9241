package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.dcloud.feature.uniapp.HostTest;
import io.dcloud.feature.uniapp.UniHost;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MQTTModuleTest extends HostTest {
    /**
     * Client id and credentials shared by the connect calls.
     */
    private static final String OPTIONS = "\"clientId\":\"m-test\",\"userName\":\"u\",\"passWord\":\"p\"";

    @Test
    public void talksToTheBrokerOverTls() throws Exception {
        call("MQTTModule", "connect", "[{\"serverUri\":\"ssl://localhost:8883\"," + OPTIONS + "}]");
        await("MQTTModule.connect#1", "connect success");
        await("MQTTModule.connect#1", "connectComplete");
        call("MQTTModule", "isConnected", "[]");
        assertTrue(said("MQTTModule.isConnected#0").contains("is connected"));

        MqttClient other = new MqttClient("tcp://127.0.0.1:1883", "m-other", new MemoryPersistence());
        other.connect();
        List<MqttMessage> received = new CopyOnWriteArrayList<>();
        other.subscribe("m/out", 1, (topic, message) -> received.add(message));
        call("MQTTModule", "subscribe", "[\"m/in\",1]");
        await("MQTTModule.subscribe#2", "subscribe topic success.");
        other.publish("m/in", "hi".getBytes(), 1, false);
        // Received payloads are Base64-encoded, and the subscription callback sees them.
        await("MQTTModule.subscribe#3", Base64.getEncoder().encodeToString("hi".getBytes()));

        // A fresh topic per run keeps retained messages from earlier runs out of the count.
        String kept = "m/kept/" + System.nanoTime();
        call("MQTTModule", "publishStr", "[{\"topic\":\"m/out\",\"payload\":\"text\",\"qos\":0}]");
        call("MQTTModule", "publishHex", "[{\"topic\":\"" + kept + "\",\"payload\":\"0102\",\"qos\":2,\"retained\":true}]");
        // The answer is checked without waiting, so publishHex has already answered by the time
        // call returns.
        assertTrue(said("MQTTModule.publishHex#1").contains("publish finished"));
        UniHost.pump(500);
        // Subscribing after the publish still delivers 0x01 0x02, because the broker kept it as
        // retained.
        other.subscribe(kept, 2, (topic, message) -> received.add(message));
        UniHost.pump(500);
        // An empty retained payload clears the kept message on the broker.
        other.publish(kept, new byte[0], 0, true);
        assertEquals(2, received.size());
        assertArrayEquals("text".getBytes(), received.get(0).getPayload());
        // The delivered QoS is the lower of the publish and subscribe QoS: 0 for the text, and 2
        // for the retained message published and subscribed at 2.
        assertEquals(0, received.get(0).getQos());
        assertArrayEquals(new byte[] {1, 2}, received.get(1).getPayload());
        assertEquals(2, received.get(1).getQos());
        // The flag is set because the message was delivered from the broker's store when the
        // subscription was made.
        assertTrue(received.get(1).isRetained());

        call("MQTTModule", "unsubscribe", "[\"m/in\"]");
        await("MQTTModule.unsubscribe#1", "unsubscribe topic success.");
        other.publish("m/in", "late".getBytes(), 1, false);
        UniHost.pump(500);
        // After unsubscribe, the Base64 of "late" must not reach the message callback.
        assertFalse(said("MQTTModule.subscribe#3").contains(Base64.getEncoder().encodeToString("late".getBytes())));
        other.disconnect();

        call("MQTTModule", "disConnect", "[]");
        await("MQTTModule.disConnect#0", "disconnect success");
        call("MQTTModule", "isConnected", "[]");
        assertTrue(said("MQTTModule.isConnected#0").contains("not connected"));
    }

    @Test
    public void failedConnectsAreAnswered() throws Exception {
        // Nothing listens on port 1, so connect answers with a failure.
        call("MQTTModule", "connect", "[{\"serverUri\":\"ssl://localhost:1\"," + OPTIONS + "}]");
        await("MQTTModule.connect#1", "connect fail");
        // Without user name and password, the answer under #1 carries an "Exception" field.
        call("MQTTModule", "connect", "[{\"serverUri\":\"ssl://localhost:8883\",\"clientId\":\"m-test\"}]");
        assertTrue(said("MQTTModule.connect#1").contains("\"Exception\""));
    }
}
