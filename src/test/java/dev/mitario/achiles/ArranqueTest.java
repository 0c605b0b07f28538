/*
 * Holds the helpers that the step tests build on, plus one start-up test. lanzar resets
 * WorkManager and gives the shadow WebView a package before building MainActivity. enviar posts a
 * Pasos call into the bridge's JavaScript interface with its own callback id. respuesta then pumps
 * the main looper through esperar until the WebView's last evaluated script carries that id.
 * contador and cola seed the step sensor and the stored queue, and trabajo and esperarTrabajo read
 * the unique work "achiles-pasos".
 */
package dev.mitario.achiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in its host. Robolectric plays the phone; these methods play only the phone's
 * part (WebView, WorkManager's start, step counter) and the web layer's (its Pasos calls).
 */
@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

    /**
     * Returns an unstarted controller, so each test chooses how far the lifecycle goes: the full
     * setup, or only create.
     */
    static ActivityController<MainActivity> lanzar() throws Exception {
        // Gives the shadow WebView a current package for the activity's start to find.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // As androidx.startup does; the singleton outlives a test, so an earlier one is dropped.
        Field instancia = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        instancia.setAccessible(true);
        // Clearing both the static instance and the delegate lets initialize below run again in a
        // later test, since WorkManager.initialize refuses a second call while an instance exists.
        instancia.set(null, null);
        WorkManagerImpl.setDelegate(null);
        // Initializes with a default configuration against the Robolectric application, which the
        // getInstance call in trabajo then returns.
        WorkManager.initialize(getApplication(), new Configuration.Builder().build());
        return Robolectric.buildActivity(MainActivity.class);
    }

    /** A step counter that answers its first listener with one reading. */
    static void contador(long pasos) {
        // The sensor goes into the same SensorManager shadow that the app asks, so a
        // TYPE_STEP_COUNTER sensor is there for it to register with.
        ShadowSensorManager sm = shadowOf(getApplication().getSystemService(SensorManager.class));
        Sensor s = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        sm.addSensor(s);
        // The reading comes from a separate thread that spins until a listener registers, because
        // registration happens later inside the app and the test thread must not block on it. The
        // thread sends once and ends, so only the first registration gets a reading.
        new Thread(() -> {
            while (sm.getListeners().isEmpty()) Thread.yield();
            // The float carries the cumulative count: contador(321) sends 321.0f, which the tests
            // then expect back as acumulado 321.
            sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s)
                    .setValues(new float[] {pasos}).setTimestamp(1).build());
        }).start();
    }

    /**
     * One round trip: post the call, then wait for its answer and parse it.
     */
    static JSONObject llamar(MainActivity a, String metodo, String opciones) throws Exception {
        return respuesta(a, enviar(a, metodo, opciones));
    }

    static String enviar(MainActivity a, String metodo, String opciones) {
        // The method name followed by nanoTime forms the callback id that respuesta searches for
        // in the WebView's script.
        String id = metodo + System.nanoTime();
        ((MessageHandler) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"Pasos\","
                        + "\"methodName\":\"" + metodo + "\",\"options\":" + opciones + "}");
        return id;
    }

    /** The answer that the bridge sends back to the WebView. */
    static JSONObject respuesta(MainActivity a, String id) throws Exception {
        return esperar(() -> {
            String js = shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript();
            // The JSON is cut from the first '{' to the last '}', which drops the JavaScript
            // wrapped around it. Returning null keeps esperar polling.
            return js != null && js.contains(id)
                    ? new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1)) : null;
        });
    }

    /** Runs the main looper, as the phone's main thread would, until hecho gives a value. */
    static <T> T esperar(Callable<T> hecho) throws Exception {
        // Polls for up to 15 seconds. The main looper is idled before each check so that posted
        // bridge work and plugin answers get delivered, and a 10 ms sleep between rounds gives
        // background threads time.
        for (long fin = System.currentTimeMillis() + 15000; System.currentTimeMillis() < fin; ) {
            ShadowLooper.idleMainLooper();
            T v = hecho.call();
            if (v != null) return v;
            Thread.sleep(10);
        }
        // Reached when hecho stayed null for the whole 15 seconds.
        throw new AssertionError("timed out");
    }

    static List<WorkInfo> trabajo() throws Exception {
        // Blocks on the future. A list of size one means a single unique work entry exists.
        return WorkManager.getInstance(getApplication()).getWorkInfosForUniqueWork("achiles-pasos").get();
    }

    /** Waits until WorkManager reports that the run of "achiles-pasos" succeeded. */
    static void esperarTrabajo() throws Exception {
        // get(0) needs the work to have been enqueued already by the app's start. The
        // WorkerWrapper success line contains the work id, so the match is tied to this work.
        String exito = "SUCCESS for Work [ id=" + trabajo().get(0).getId();
        esperar(() -> ShadowLog.getLogsForTag("WM-WorkerWrapper").stream()
                .anyMatch(l -> l.msg.contains(exito)) ? true : null);
    }

    static void cola(String muestras) {
        // commit writes synchronously, so the queue is stored before the next call reads it.
        getApplication().getSharedPreferences(PasosPlugin.PREFS, 0).edit()
                .putString(PasosPlugin.CLAVE, muestras).commit();
    }

    @Test
    public void arrancaConPasosYUnSoloTrabajo() throws Exception {
        MainActivity a = lanzar().setup().get();
        assertNotNull(a.getBridge().getPlugin("Pasos"));
        // No step counter here: leer answers with the stored queue as it was.
        cola("[{\"acumulado\":1}]");
        JSONObject d = llamar(a, "leer", "{}").getJSONObject("data");
        assertFalse(d.getBoolean("sensor"));
        assertEquals("[{\"acumulado\":1}]", d.getJSONArray("muestras").toString());
        List<WorkInfo> antes = trabajo();
        assertEquals(1, antes.size());
        // A second activity going through setup must not add or replace the unique work. The count
        // stays 1 and the id comparison shows the existing work was kept.
        Robolectric.buildActivity(MainActivity.class).setup();
        List<WorkInfo> despues = trabajo();
        assertEquals(1, despues.size());
        assertEquals(antes.get(0).getId(), despues.get(0).getId());
    }
}
