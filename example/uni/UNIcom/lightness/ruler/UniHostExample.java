// The start: plays the uni-app host's part for one module, and the Android system's where Robolectric leaves it
// undone. The Bluetooth device and the speech engine are Robolectric's shadows.
//   mvn -q test -Dtest=UniHostExample -Dmodule=<module class> -Dcalls='[["method", arguments...], ...]' [-Dwait=3]
package uni.UNIcom.lightness.ruler;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UniHostExample.PhoneTextToSpeech.class)
public class UniHostExample {
    private static final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
    private static final Map<ComponentName, Integer> lastStartIds = new HashMap<>();
    private static int startId;
    private static TextToSpeech readyEngine;

    /** The JavaScript function that the host hands in: prints each value handed to it as JSON, and keeps it. */
    public static class PrintingCallback implements UniJSCallback {
        public final List<String> values = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            values.add(JSON.toJSONString(data));
            System.out.println("callback: " + values.get(values.size() - 1));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }
    }

    @Test
    public void run() throws Exception {
        UniModule module = create(Class.forName(System.getProperty("module")).asSubclass(UniModule.class));
        long wait = Long.getLong("wait", 3) * 1000;
        PrintingCallback printer = new PrintingCallback();
        for (Object item : JSON.parseArray(System.getProperty("calls"))) {
            JSONArray call = (JSONArray) item;
            Object result = call(module, call.getString(0), call.subList(1, call.size()), printer);
            System.out.println(call.getString(0) + " -> " + JSON.toJSONString(result));
            runSystem(wait);
            TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (engine != null) {
                System.out.println("engine: language " + shadowOf(engine).getCurrentLanguage() + ", queue mode "
                        + shadowOf(engine).getQueueMode() + ", last spoken \"" + shadowOf(engine).getLastSpokenText()
                        + "\", shut down " + shadowOf(engine).isShutdown());
            }
        }
    }

    /**
     * Creates the module as the host does, in a page of the app's Activity, on a phone whose user granted the location
     * permission and turned Bluetooth on, and whose speech engine offers Chinese and English.
     */
    public static <T extends UniModule> T create(Class<T> type) throws Exception {
        running.clear();
        readyEngine = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        T module = type.getDeclaredConstructor().newInstance();
        module.mUniSDKInstance = new UniSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        return module;
    }

    /**
     * Calls a module's @JSMethod method by name as the host does: the form with a trailing callback where there is
     * one, each argument cast to its parameter's type.
     */
    public static Object call(Object module, String name, List<Object> args, UniJSCallback callback) throws Exception {
        Method plain = null;
        for (Method method : module.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || !method.isAnnotationPresent(JSMethod.class)) {
                continue;
            }
            if (types.length == args.size() + 1 && types[args.size()] == UniJSCallback.class) {
                List<Object> withCallback = new ArrayList<>(args);
                withCallback.add(callback);
                return invoke(module, method, withCallback);
            }
            if (types.length == args.size()) {
                plain = method;
            }
        }
        if (plain == null) {
            throw new NoSuchMethodException(name + " with " + args.size() + " arguments is no @JSMethod");
        }
        return invoke(module, plain, args);
    }

    private static Object invoke(Object module, Method method, List<Object> args) throws Exception {
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = TypeUtils.cast(args.get(i), method.getParameterTypes()[i], ParserConfig.getGlobalInstance());
        }
        return method.invoke(module, values);
    }

    /**
     * Does the Android system's part for the given time: runs each service the app starts or stops, and lists the
     * running ones; reports the speech engine ready as the phone's would; delivers what the main looper holds.
     */
    public static void runSystem(long millis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + millis;
        do {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                ServiceController<? extends Service> service = running.get(intent.getComponent());
                if (service == null) {
                    service = Robolectric.buildService(
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
                    running.put(intent.getComponent(), service);
                }
                lastStartIds.put(intent.getComponent(), ++startId);
                service.withIntent(intent).startCommand(0, startId);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
                stop(intent.getComponent());
            }
            for (ComponentName component : new ArrayList<>(running.keySet())) {
                Service service = running.get(component).get();
                if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == lastStartIds.get(component)) {
                    stop(component);
                }
            }
            List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
            for (ComponentName component : running.keySet()) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = component;
                infos.add(info);
            }
            shadowOf(app.getSystemService(ActivityManager.class)).setServices(infos);
            TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (engine != null && engine != readyEngine) {
                readyEngine = engine;
                shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private static void stop(ComponentName component) {
        ServiceController<? extends Service> service = running.remove(component);
        if (service != null) {
            service.destroy();
        }
    }

    /** The phone's speech engine: a language it is not given is not supported, where Robolectric's shadow throws. */
    @Implements(TextToSpeech.class)
    public static class PhoneTextToSpeech extends ShadowTextToSpeech {
        @Implementation
        @Override
        protected int setLanguage(Locale locale) {
            return locale == null ? TextToSpeech.LANG_NOT_SUPPORTED : super.setLanguage(locale);
        }
    }
}
