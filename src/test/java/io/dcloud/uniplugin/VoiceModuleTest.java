/*
 * Runs VoiceModule and VoiceService under Robolectric, using host stubs for the microphone
 * permission, a PCM file as microphone input, and an upload server on port 18081. One test shows
 * that start is refused without the permission. The other records, speaks in both genders, uploads
 * on stop, and checks that the module's broadcast receiver is removed when the activity is
 * destroyed.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.speech.tts.TextToSpeech;

import io.dcloud.feature.uniapp.HostTest;
import io.dcloud.feature.uniapp.UniHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class VoiceModuleTest extends HostTest {
    private static final String EVENTS = "VoiceModule.setEventCallback#0";
    private static final String SETTINGS = "[{\"uploadUrl\":\"http://127.0.0.1:18081/upload\",\"userId\":\"u1\","
            + "\"token\":\"t1\",\"acceptorId\":\"a1\",\"gender\":0}]";

    /**
     * Counts receivers whose class name starts with VoiceModule's, so inner and anonymous classes
     * count as well.
     */
    private long voiceReceivers() {
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver.getClass().getName().startsWith(VoiceModule.class.getName())).count();
    }

    @Test
    public void startNeedsTheMicrophonePermission() throws Exception {
        call("VoiceModule", "start", SETTINGS);
        // Without the permission, start answers code -2 and no VoiceService is created.
        assertTrue(said("VoiceModule.start#1").contains("\"code\":-2"));
        assertTrue(host.services.get(VoiceService.class) == null);
    }

    @Test
    public void recordsSpeaksAndUploads() throws Exception {
        call("host", "grant", "[\"android.permission.RECORD_AUDIO\"]");
        call("host", "micFile", "[\"examples/mic.pcm\"]");
        call("host", "uploadServer", "[18081]");
        call("VoiceModule", "setEventCallback", "[]");
        call("VoiceModule", "start", SETTINGS);
        assertTrue(said("VoiceModule.start#1").contains("\"code\":0"));
        await(EVENTS, "recording");

        call("VoiceModule", "speakText", "[\"你好\"]");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("你好", shadowOf(tts).getLastSpokenText());
        // Settings gender 0 selects the female voice. After setVoiceGender 1, the next speech uses
        // the male one.
        assertEquals("zh-cn-x-female-local", shadowOf(tts).getCurrentVoice().getName());
        call("VoiceModule", "setVoiceGender", "[1]");
        call("VoiceModule", "speakText", "[\"再见\"]");
        assertEquals("zh-cn-x-male-local", shadowOf(tts).getCurrentVoice().getName());
        await(EVENTS, "再见");

        // The pump gives the record thread time to read from the microphone file before stopping.
        UniHost.pump(300);
        call("VoiceModule", "stop", "[]");
        // 3200 bytes is 100 ms of 16 kHz 16-bit mono audio, and the upload body below must have
        // the same length.
        await(EVENTS, "\\\"bytes\\\":3200");
        UploadServer server = (UploadServer) host.uploadServer;
        assertEquals(3200, server.uploads.get(0).body.length);
        assertEquals("a1", server.uploads.get(0).params.get("acceptorId"));
        Service service = host.services.get(VoiceService.class).get();
        // The service stopped itself after the upload thread finished.
        assertTrue(shadowOf(service).isStoppedBySelf());

        assertEquals(1, voiceReceivers());
        // Destroying the activity must unregister the module's single receiver.
        host.modules.get("VoiceModule").onActivityDestroy();
        assertEquals(0, voiceReceivers());
    }
}
