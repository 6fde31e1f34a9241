/*
 * Stand-in for the uni-app host program, run under Robolectric (Android's stand-in here) by
 *   mvn -q test -Dtest=UniHost -Dcalls=examples/calls.json
 * It reads the modules' registration (assets/dcloud_uniplugins.json) as the host does, creates
 * the launcher page and each module (context set, onActivityCreate), binds Paho's MqttService and
 * starts requested services as Android would, then runs the calls file: a JSON array of
 * {"module", "method", "args"}; each callback prints one JSON line as it arrives. Module "host"
 * does the host's and user's part: grant, sleep, micFile, uploadServer, openDrama.
 * With no calls file it does nothing.
 */
package io.dcloud.feature.uniapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.ad.AOLDramaDetailActivity;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.sdk.core.v3.drama.DCDramaPage;

import org.eclipse.paho.android.service.MqttService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Permission;
import java.security.Security;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UniHost {
    public final Map<String, UniModule> modules = new HashMap<>();
    /** The callbacks handed to the modules, by "Module.method#argument"; the latest call's wins. */
    public final Map<String, PrintingCallback> callbacks = new HashMap<>();
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    public Activity page;
    public Object uploadServer;
    private TextToSpeech readyTts;
    /** Set once a module has ended the process; the run stops there. */
    public boolean exited;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls", "");
        if (calls.isEmpty()) {
            return;
        }
        start();
        JSONArray list = JSON.parseArray(new String(Files.readAllBytes(Paths.get(calls)), StandardCharsets.UTF_8));
        for (int i = 0; i < list.size() && !exited; i++) {
            JSONObject call = list.getJSONObject(i);
            call(call.getString("module"), call.getString("method"), call.getJSONArray("args"));
        }
        stop();
    }

    /** Does what the host does when the page opens. */
    public void start() throws Exception {
        try {
            KeyStore.getInstance("BKS");
        } catch (Exception e) {
            Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        }
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // The device's speech engine offers one voice of each gender.
        for (String name : new String[] {"zh-cn-x-female-local", "zh-cn-x-male-local"}) {
            ShadowTextToSpeech.addVoice(new Voice(name, Locale.CHINA, Voice.QUALITY_NORMAL,
                    Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        }
        ServiceController<MqttService> mqtt = Robolectric.buildService(MqttService.class).create();
        services.put(MqttService.class, mqtt);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), mqtt.get().onBind(new Intent()));
        page = Robolectric.buildActivity(UniPageActivity.class).setup().get();
        JSONObject config;
        try (InputStream in = app.getAssets().open("dcloud_uniplugins.json")) {
            config = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        UniSDKInstance instance = new UniSDKInstance(page);
        for (Object group : config.getJSONArray("nativePlugins")) {
            for (Object p : ((JSONObject) group).getJSONArray("plugins")) {
                JSONObject plugin = (JSONObject) p;
                UniModule module = (UniModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
                module.mUniSDKInstance = instance;
                module.mWXSDKInstance = instance;
                module.onActivityCreate();
                modules.put(plugin.getString("name"), module);
            }
        }
    }

    public void stop() throws Exception {
        for (UniModule module : modules.values()) {
            module.onActivityDestroy();
        }
        pump(200);
        if (uploadServer != null) {
            uploadServer.getClass().getMethod("stop").invoke(uploadServer);
        }
    }

    /** Calls one method and answers its return value. */
    public Object call(String moduleName, String methodName, JSONArray args) throws Exception {
        if (args == null) {
            args = new JSONArray();
        }
        Object result;
        if ("host".equals(moduleName)) {
            result = host(methodName, args);
        } else {
            UniModule module = modules.get(moduleName);
            Method method = null;
            // Takes any public method with that name, the last one listed when it is overloaded,
            // and does not check for the UniJSMethod annotation, which the uni-app host requires
            // before the page may call a method.
            for (Method m : module.getClass().getMethods()) {
                if (m.getName().equals(methodName)) {
                    method = m;
                }
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (JSCallback.class.isAssignableFrom(types[i])) {
                    PrintingCallback callback = new PrintingCallback(moduleName + "." + methodName + "#" + i);
                    callbacks.put(callback.name, callback);
                    values[i] = callback;
                } else if (i < args.size()) {
                    values[i] = args.getObject(i, types[i]);
                }
            }
            SecurityManager before = System.getSecurityManager();
            System.setSecurityManager(new ExitTrap());
            try {
                result = method.invoke(module, values);
            } catch (InvocationTargetException e) {
                if (!(e.getCause() instanceof ExitTrap.Exit)) {
                    throw e;
                }
                // The process would end here: show the alarm it left behind.
                exited = true;
                ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(
                        (AlarmManager) page.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
                JSONObject exit = new JSONObject(true);
                exit.put("status", ((ExitTrap.Exit) e.getCause()).status);
                if (alarm != null) {
                    exit.put("alarmIn", alarm.getTriggerAtMs() - System.currentTimeMillis());
                    exit.put("alarmIntent", shadowOf(alarm.operation).getSavedIntent().toString());
                }
                System.out.println(line(moduleName + "." + methodName, "exit", exit));
                return exit;
            } finally {
                System.setSecurityManager(before);
            }
            if (result != null) {
                System.out.println(line(moduleName + "." + methodName, "return", result));
            }
        }
        deliverStartedServices();
        pump(50);
        return result;
    }

    private Object host(String action, JSONArray args) throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        switch (action) {
            case "grant":
                shadowOf(app).grantPermissions(args.getString(0));
                return null;
            case "sleep":
                pump(args.getLongValue(0));
                return null;
            case "micFile": {
                byte[] pcm = Files.readAllBytes(Paths.get(args.getString(0)));
                int[] at = {0};
                ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                    @Override
                    public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                        int n = Math.min(size, pcm.length - at[0]);
                        if (n <= 0) {
                            return 0;
                        }
                        System.arraycopy(pcm, at[0], buffer, offset, n);
                        at[0] += n;
                        return n;
                    }
                });
                return null;
            }
            case "uploadServer": {
                Class<?> type = Class.forName("io.dcloud.uniplugin.UploadServer");
                uploadServer = type.getConstructor(int.class).newInstance(args.getIntValue(0));
                return null;
            }
            case "openDrama": {
                AOLDramaDetailActivity.open(page, new DCDramaPage(args.getString(0)));
                Intent next = shadowOf(app).getNextStartedActivity();
                Activity screen = Robolectric.buildActivity(AOLDramaDetailActivity.class, next).setup().get();
                System.out.println(line("host.openDrama", "shows", describe(screen.getWindow().getDecorView())));
                return screen;
            }
            default:
                throw new IllegalArgumentException("unknown host action " + action);
        }
    }

    /** Starts each service that the modules asked for, as Android would. */
    public void deliverStartedServices() throws Exception {
        ShadowApplication shadow = shadowOf((Application) org.robolectric.RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> serviceType = (Class<? extends Service>) type;
                controller = Robolectric.buildService(serviceType, intent).create();
                services.put(type, controller);
            }
            if (type != MqttService.class) {
                controller.withIntent(intent).startCommand(0, 1);
            }
        }
        // The speech engine answers a new TextToSpeech once it has bound.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && tts != readyTts) {
            readyTts = tts;
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
    }

    /** Runs the main looper for about this many milliseconds, so callbacks from threads arrive. */
    public static void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String describe(View view) {
        StringBuilder out = new StringBuilder(view.getClass().getSimpleName());
        if (view instanceof TextView) {
            out.append("\"").append(((TextView) view).getText()).append("\"");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            out.append("[");
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(i > 0 ? "," : "").append(describe(group.getChildAt(i)));
            }
            out.append("]");
        }
        return out.toString();
    }

    static String line(String source, String kind, Object data) {
        JSONObject out = new JSONObject(true);
        out.put("from", source);
        out.put(kind, data);
        return JSON.toJSONString(out);
    }

    /** Turns System.exit into an exception, so the host sees the exit and goes on. */
    static class ExitTrap extends SecurityManager {
        static class Exit extends SecurityException {
            final int status;

            Exit(int status) {
                this.status = status;
            }
        }

        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            throw new Exit(status);
        }
    }

    /** A page callback: prints each answer and keeps it for tests; after invoke it is spent, as in the host. */
    public static class PrintingCallback implements UniJSCallback {
        public final String name;
        public final java.util.List<Object> answers = new java.util.concurrent.CopyOnWriteArrayList<>();
        private volatile boolean spent;

        public PrintingCallback(String name) {
            this.name = name;
        }

        @Override
        public void invoke(Object data) {
            if (spent) {
                return;
            }
            spent = true;
            answers.add(data);
            System.out.println(line(name, "invoke", data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            if (spent) {
                return;
            }
            answers.add(data);
            System.out.println(line(name, "keepAlive", data));
        }
    }
}
