/*
 * The service behind VoiceModule. Each startService intent names its operation in the "action"
 * extra: init_and_start keeps the upload settings, records the microphone as 16 kHz mono PCM and
 * sets up TextToSpeech; speak reads text aloud; set_gender picks the voice for later speech;
 * destroy stops recording, POSTs what was recorded to uploadUrl with userId, token and acceptorId,
 * and stops the service. Every step is told to the module as a "com.lft.voice.EVENT" broadcast,
 * sent to this app only, with string extras "event" and "data".
 */
package io.dcloud.uniplugin;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Set;

public class VoiceService extends Service {
    private static final String TAG = "VoiceService";
    /**
     * At 16-bit mono, 16000 samples a second come to 32000 bytes a second, so 3200 bytes hold 100
     * ms of audio.
     */
    private static final int SAMPLE_RATE = 16000;

    private String uploadUrl;
    private String userId;
    private String token;
    private String acceptorId;
    private int gender;

    private TextToSpeech tts;
    /**
     * Set only by the TextToSpeech init listener. Until that listener runs, speak reports an error
     * and applyGender only reports the wanted gender.
     */
    private boolean ttsReady;
    private AudioRecord audioRecord;
    private Thread recordThread;
    /**
     * Volatile because the record thread reads it while stopRecording and onDestroy clear it from
     * the service's thread.
     */
    private volatile boolean recording;
    /**
     * Shared between the record thread and the service. Every write and size check synchronizes on
     * the stream itself.
     */
    private final ByteArrayOutputStream recorded = new ByteArrayOutputStream();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent or no action, the final branch reports "unknown action: null".
        String action = intent == null ? null : intent.getStringExtra("action");
        if ("init_and_start".equals(action)) {
            uploadUrl = intent.getStringExtra("uploadUrl");
            userId = intent.getStringExtra("userId");
            token = intent.getStringExtra("token");
            acceptorId = intent.getStringExtra("acceptorId");
            // A missing extra defaults to 0, which applyGender treats as female.
            gender = intent.getIntExtra("gender", 0);
            initTts();
            startRecording();
        } else if ("speak".equals(action)) {
            speak(intent.getStringExtra("text"));
        } else if ("set_gender".equals(action)) {
            gender = intent.getIntExtra("gender", 0);
            applyGender();
        } else if ("destroy".equals(action)) {
            stopRecording();
            // stopRecording joins the record thread first, so the buffer is complete by the time
            // toByteArray copies it.
            upload(recorded.toByteArray());
        } else {
            sendEvent("error", "unknown action: " + action);
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY;
    }

    private void initTts() {
        // A second init_and_start reuses the existing engine and only re-applies the new gender.
        if (tts != null) {
            applyGender();
            return;
        }
        // The listener runs later, and the gender is applied only once the engine reports SUCCESS.
        tts = new TextToSpeech(this, status -> {
            ttsReady = status == TextToSpeech.SUCCESS;
            if (ttsReady) {
                tts.setLanguage(Locale.CHINA);
                applyGender();
            } else {
                sendEvent("error", "TextToSpeech init failed: " + status);
            }
        });
    }

    /** Gender 1 is a male voice, any other value a female one. */
    private void applyGender() {
        String wanted = gender == 1 ? "male" : "female";
        if (tts == null || !ttsReady) {
            sendEvent("gender", wanted);
            return;
        }
        Voice chosen = null;
        Set<Voice> voices = tts.getVoices();
        if (voices != null) {
            for (Voice voice : voices) {
                String name = voice.getName().toLowerCase(Locale.ROOT);
                // The check excludes "female" because that word contains "male". For
                // "zh-cn-x-female-local" this gives male=false, so it matches gender 0. For
                // "zh-cn-x-male-local" it gives male=true, so it matches gender 1.
                boolean male = name.contains("male") && !name.contains("female");
                if (name.contains(wanted) && (gender == 1) == male) {
                    chosen = voice;
                    break;
                }
            }
        }
        // If no voice name matches, the previously set voice stays.
        if (chosen != null) {
            tts.setVoice(chosen);
        }
        // Without a named voice the pitch still tells the two apart.
        tts.setPitch(gender == 1 ? 0.8f : 1.2f);
        sendEvent("gender", chosen != null ? chosen.getName() : wanted);
    }

    private void speak(String text) {
        if (tts == null || !ttsReady) {
            sendEvent("error", "TextToSpeech not ready");
            return;
        }
        // QUEUE_ADD queues the text behind anything still speaking. The nanoTime suffix gives each
        // utterance its own id. The "speak" event means the text was queued, not that it was
        // spoken.
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, "voice-" + System.nanoTime());
        sendEvent("speak", text);
    }

    private void startRecording() {
        if (recording) {
            sendEvent("start", "already recording");
            return;
        }
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is at least 3200 bytes (100 ms), even when the platform minimum is smaller.
        int bufferSize = Math.max(minSize, 3200);
        // The AudioRecord constructor rejects bad parameters with IllegalArgumentException, and
        // startRecording throws IllegalStateException on an uninitialized recorder. Both are
        // caught here.
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            Log.e(TAG, "recording failed", e);
            sendEvent("error", "record failed: " + e.getMessage());
            return;
        }
        // The buffer is reset only after recording has started, so a failed start leaves the
        // earlier audio in place.
        recorded.reset();
        recording = true;
        final AudioRecord record = audioRecord;
        recordThread = new Thread(() -> {
            byte[] buffer = new byte[bufferSize];
            while (recording) {
                // The read blocks until data arrives. A negative count is an error code, and it
                // ends the loop.
                int read = record.read(buffer, 0, buffer.length);
                if (read < 0) {
                    break;
                }
                synchronized (recorded) {
                    recorded.write(buffer, 0, read);
                }
                // A zero-length read sleeps 10 ms so the loop does not spin.
                if (read == 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }, "voice-record");
        recordThread.start();
        sendEvent("start", "recording " + SAMPLE_RATE + " Hz");
    }

    private void stopRecording() {
        // Clearing the flag lets the loop exit after its current read. The join waits at most 2 s.
        recording = false;
        if (recordThread != null) {
            try {
                recordThread.join(2000);
            } catch (InterruptedException ignored) {
            }
            recordThread = null;
        }
        if (audioRecord != null) {
            try {
                // stop throws IllegalStateException on a recorder that is not initialized.
                // Ignoring it lets release still run.
                audioRecord.stop();
            } catch (IllegalStateException ignored) {
            }
            audioRecord.release();
            audioRecord = null;
        }
        synchronized (recorded) {
            // The event data is the number of bytes captured, for example 3200 for 100 ms.
            sendEvent("stop", String.valueOf(recorded.size()));
        }
    }

    private void upload(byte[] audio) {
        // The service stops itself even when there is no URL to upload to.
        if (uploadUrl == null || uploadUrl.isEmpty()) {
            sendEvent("error", "no uploadUrl");
            stopSelf();
            return;
        }
        // The request runs on its own thread because Android refuses network calls on the main
        // thread.
        new Thread(() -> {
            try {
                String query = "userId=" + encode(userId) + "&token=" + encode(token)
                        + "&acceptorId=" + encode(acceptorId);
                // The joiner is "&" when the URL already has a query string and "?" otherwise.
                URL url = new URL(uploadUrl + (uploadUrl.contains("?") ? "&" : "?") + query);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(audio);
                }
                int code = conn.getResponseCode();
                // For status 400 and above, getInputStream would throw, so the body is taken from
                // the error stream, which may be null.
                InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        answer.write(buf, 0, n);
                    }
                    in.close();
                }
                conn.disconnect();
                // The response body goes out as UTF-8 text, as "upload" on success or "error" on
                // failure.
                sendEvent(code < 400 ? "upload" : "error", answer.toString("UTF-8"));
            } catch (Exception e) {
                Log.e(TAG, "upload failed", e);
                sendEvent("error", "upload failed: " + e);
            }
            // Reached after success and after a caught failure alike, so the service ends in both
            // cases.
            stopSelf();
        }, "voice-upload").start();
    }

    private static String encode(String value) throws java.io.UnsupportedEncodingException {
        // A null value is sent as an empty parameter, for example "userId=".
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    private void sendEvent(String event, String data) {
        Intent intent = new Intent("com.lft.voice.EVENT");
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        intent.putExtra("event", event);
        intent.putExtra("data", data);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Only the flag is cleared here. The record thread is not joined, and the recorder is
        // released directly.
        recording = false;
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        super.onDestroy();
    }
}
