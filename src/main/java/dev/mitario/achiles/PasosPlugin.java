/*
 * Bridges the web layer to Android's step counter and keeps a queue of step samples on the device.
 * Three plugin calls let the web side ask for activity-recognition permission, read the queue with
 * a fresh sample added, and drop samples up to a given time. The static helpers are shared with
 * the app's own resume and background sampling: tomarMuestra reads the counter once, guardar
 * appends a timestamped entry, and pendientes parses the queue. The queue is one JSON array string
 * in SharedPreferences, and guardar and the trimming block in vaciar both lock PasosPlugin.class
 * so their read-modify-write cycles never interleave.
 */
package dev.mitario.achiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(
    name = "Pasos",
    permissions = {
        @Permission(alias = "actividad", strings = { "android.permission.ACTIVITY_RECOGNITION" })
    }
)
public class PasosPlugin extends Plugin {

    // Every read and write of the queue goes through this preferences file and key.
    static final String PREFS = "achiles_pasos";
    static final String CLAVE = "muestras";
    // t's pattern: guardar writes it, vaciar reads it back.
    static final String ISO = "yyyy-MM-dd'T'HH:mm:ssXXX";

    @PluginMethod
    public void permiso(PluginCall call) {
        // Below Android Q the code asks for nothing and reports the permission as granted; from Q
        // on it asks only while the permission is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            getPermissionState("actividad") != PermissionState.GRANTED) {
            // The answer comes back to permisoResultado, which is matched by this string.
            requestPermissionForAlias("actividad", call, "permisoResultado");
        } else {
            JSObject r = new JSObject();
            r.put("concedido", true);
            call.resolve(r);
        }
    }

    // Resolves with the state after the user answers, so a denial resolves with concedido false
    // rather than rejecting.
    @PermissionCallback
    private void permisoResultado(PluginCall call) {
        JSObject r = new JSObject();
        r.put("concedido", getPermissionState("actividad") == PermissionState.GRANTED);
        call.resolve(r);
    }

    @PluginMethod
    public void leer(PluginCall call) {
        Context ctx = getContext();
        // Toma una muestra fresca antes de devolver la cola.
        tomarMuestra(ctx, 4000);
        JSObject r = new JSObject();
        // If the stored text cannot be converted, the web side gets an empty list rather than an
        // error.
        try {
            r.put("muestras", new JSArray(pendientes(ctx).toString()));
        } catch (Exception e) {
            r.put("muestras", new JSArray());
        }
        r.put("dispositivo", (Build.MANUFACTURER + " " + Build.MODEL).trim());
        r.put("sensor", tieneSensor(ctx));
        call.resolve(r);
    }

    @PluginMethod
    public void vaciar(PluginCall call) {
        String hasta = call.getString("hasta", "");
        Context ctx = getContext();
        JSONArray resto = new JSONArray();
        // guardar's lock: a sample saved meanwhile is not overwritten by this stale copy.
        synchronized (PasosPlugin.class) {
            JSONArray cola = pendientes(ctx);
            SimpleDateFormat iso = new SimpleDateFormat(ISO, Locale.US);
            // parse with a ParsePosition returns null instead of throwing on text that does not
            // match ISO, which sends that case to the text comparison below.
            Date limite = hasta == null ? null : iso.parse(hasta, new ParsePosition(0));
            for (int i = 0; i < cola.length(); i++) {
                JSONObject m = cola.optJSONObject(i);
                Date t = m == null ? null : iso.parse(m.optString("t"), new ParsePosition(0));
                // Keeps only samples taken after hasta. The instants are compared, as t's offset changes
                // with daylight saving or the time zone; text that names none (an empty hasta) as text.
                if (m != null && hasta != null && (t == null || limite == null
                        ? m.optString("t").compareTo(hasta) > 0 : t.after(limite))) {
                    resto.put(m);
                }
            }
            // Writes only the kept samples while still holding the lock; apply updates the
            // in-memory value at once and saves to disk later.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
               .edit().putString(CLAVE, resto.toString()).apply();
        }
        JSObject r = new JSObject();
        r.put("quedan", resto.length());
        call.resolve(r);
    }

    // ----- lógica compartida con el muestreo en segundo plano -----

    static boolean tieneSensor(Context ctx) {
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
    }

    // A missing key yields the "[]" default, and unparsable stored text also yields an empty
    // array, so the next save replaces that text.
    static JSONArray pendientes(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            return new JSONArray(sp.getString(CLAVE, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Lee el contador de pasos una vez, lo guarda en la cola y lo devuelve.
     * Bloquea hasta timeoutMs esperando el primer valor del sensor.
     */
    static long tomarMuestra(Context ctx, long timeoutMs) {
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        // Without a sensor service or a step counter, the method returns -1 and saves nothing.
        if (sm == null) return -1;
        Sensor s = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (s == null) return -1;

        // A one-element array lets the listener write the reading; -1 means no event arrived
        // before the timeout.
        final long[] valor = { -1 };
        final CountDownLatch latch = new CountDownLatch(1);
        // Events are delivered on this thread's looper, so a caller on the main thread, as in
        // onResume, can wait on the latch and still receive them.
        HandlerThread hilo = new HandlerThread("achiles-pasos");
        hilo.start();

        SensorEventListener lis = new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent e) {
                // The step counter reports the total steps since the device last booted, as a
                // float.
                valor[0] = (long) e.values[0];
                latch.countDown();
            }
            @Override public void onAccuracyChanged(Sensor s, int a) { }
        };

        try {
            sm.registerListener(lis, s, SensorManager.SENSOR_DELAY_NORMAL,
                                new Handler(hilo.getLooper()));
            // Returns on the first event or when the timeout ends, whichever comes first.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception ignorado) {
        } finally {
            // Runs on every path, including a timeout or an exception, so the listener and the
            // thread are always released.
            sm.unregisterListener(lis);
            hilo.quitSafely();
        }

        if (valor[0] >= 0) guardar(ctx, valor[0]);
        return valor[0];
    }

    // A static synchronized method locks PasosPlugin.class, the same lock that vaciar takes.
    static synchronized void guardar(Context ctx, long acumulado) {
        try {
            JSONArray cola = pendientes(ctx);

            SimpleDateFormat iso = new SimpleDateFormat(ISO, Locale.US);
            // The XXX pattern then writes the local offset, so the stored t values can be compared
            // as instants.
            iso.setTimeZone(TimeZone.getDefault());
            JSONObject m = new JSONObject();
            m.put("t", iso.format(new Date()));
            m.put("acumulado", acumulado);
            // For arranque, wall time minus uptime is boot time: 1,000,000 − 400,000 = 600,000 ms
            // gives b60. Ten-second buckets absorb jitter between calls.
            // marca aproximada del arranque del equipo, en tramos de 10 s
            m.put("arranque", "b" + ((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 10000L));

            // no repetir la misma muestra dos veces seguidas (mismo acumulado, mismo minuto)
            if (cola.length() > 0) {
                JSONObject ultimo = cola.optJSONObject(cola.length() - 1);
                // The first 16 characters of t run through the minute, so the same total saved
                // twice within one minute is kept only once.
                if (ultimo != null
                        && ultimo.optLong("acumulado") == acumulado
                        && ultimo.optString("t").substring(0, 16)
                               .equals(m.optString("t").substring(0, 16))) {
                    return;
                }
            }
            // The queue is capped at 4000 entries and the oldest are dropped first; with 4001
            // entries, index 0 is removed.
            cola.put(m);
            while (cola.length() > 4000) cola.remove(0);

            // Any exception in this method discards the sample without any notice.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
               .edit().putString(CLAVE, cola.toString()).apply();
        } catch (Exception ignorado) { }
    }
}
