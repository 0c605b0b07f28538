/*
 * Drives the Pasos plugin's calls permiso, leer and vaciar through the bridge, as the web layer
 * would, and checks their answers against the stored queue. A permiso call is answered by feeding
 * the activity's permission callback with the shadow's last request. The vaciar test also holds
 * the PasosPlugin class lock, to show that a sample saved during vaciar is kept.
 */
package dev.mitario.achiles;

import static android.Manifest.permission.ACTIVITY_RECOGNITION;
import static dev.mitario.achiles.ArranqueTest.cola;
import static dev.mitario.achiles.ArranqueTest.lanzar;
import static dev.mitario.achiles.ArranqueTest.llamar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PasosPluginTest {

    /** Calls permiso, and the user answers the prompt. */
    private static boolean permiso(MainActivity a, boolean concede) throws Exception {
        String id = ArranqueTest.enviar(a, "permiso", "{}");
        // Waits until the plugin has issued the request, because onRequestPermissionsResult below
        // needs its request code.
        PermissionsRequest p = ArranqueTest.esperar(() -> shadowOf(a).getLastRequestedPermission());
        // The grant is also recorded on the application, so a later permission check sees it, as
        // the test's repeated call relies on.
        if (concede) shadowOf(getApplication()).grantPermissions(ACTIVITY_RECOGNITION);
        // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED.
        a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, new int[] {concede ? 0 : -1});
        return ArranqueTest.respuesta(a, id).getJSONObject("data").getBoolean("concedido");
    }

    @Test
    public void permiso() throws Exception {
        assertEquals(false, permiso(lanzar().setup().get(), false));
        // An activity takes one prompt at a time and the host closes none: ask from another.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(permiso(a, true));
        // Once the permission is granted, a further call answers concedido true without a new
        // prompt, so the last request stays the same object.
        PermissionsRequest pedido = shadowOf(a).getLastRequestedPermission();
        assertTrue(llamar(a, "permiso", "{}").getJSONObject("data").getBoolean("concedido"));
        assertSame(pedido, shadowOf(a).getLastRequestedPermission());
    }

    @Test
    public void leer() throws Exception {
        MainActivity a = lanzar().setup().get();
        ArranqueTest.esperarTrabajo();
        // The counter is added after the work's run, so the sample in the answer comes from leer
        // reading the sensor.
        ArranqueTest.contador(1234);
        JSONObject d = llamar(a, "leer", "{}").getJSONObject("data");
        assertTrue(d.getBoolean("sensor"));
        JSONArray m = d.getJSONArray("muestras");
        assertEquals(1234, m.getJSONObject(0).getLong("acumulado"));
        // leer's answer equals the stored queue, so the reading was also saved.
        assertEquals(m.toString(), PasosPlugin.pendientes(getApplication()).toString());
    }

    @Test
    public void vaciar() throws Exception {
        MainActivity a = lanzar().setup().get();
        // Daylight saving ends between the second sample and the third, taken 15 min later.
        String muestras = "[{\"t\":\"2026-10-25T02:40:00+02:00\"},{\"t\":\"2026-10-25T02:50:00+02:00\"},"
                + "{\"t\":\"2026-10-25T02:05:00+01:00\",\"acumulado\":40}]";
        cola(muestras);
        // With no hasta, vaciar removes nothing and reports all 3 samples.
        assertEquals(3, llamar(a, "vaciar", "{}").getJSONObject("data").getInt("quedan"));
        // Timestamps compare as instants, not as text. The third sample's clock time reads earlier
        // than hasta, but its offset makes it the later instant, so only the first two are removed
        // and quedan is 1.
        JSONObject r = llamar(a, "vaciar", "{\"hasta\":\"2026-10-25T02:50:00+02:00\"}");
        assertEquals(1, r.getJSONObject("data").getInt("quedan"));
        JSONArray m = PasosPlugin.pendientes(getApplication());
        assertEquals(1, m.length());
        assertEquals(40, m.getJSONObject(0).getLong("acumulado"));
        // A sample saved while vaciar runs stays: guardar holds this lock while it saves.
        String id;
        // Java monitors are reentrant, so guardar can still take this lock from this thread. The
        // wait ends once the CapacitorPlugins thread is BLOCKED on the lock, or once an answer for
        // id has arrived, so it cannot hang.
        synchronized (PasosPlugin.class) {
            id = ArranqueTest.enviar(a, "vaciar", "{\"hasta\":\"2026-10-25T02:50:00+02:00\"}");
            ArranqueTest.esperar(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(h ->
                    h.getName().equals("CapacitorPlugins") && h.getState() == Thread.State.BLOCKED)
                    || shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript().contains(id) ? true : null);
            // Saved while vaciar waits on the lock. Afterwards the answer and the queue both count
            // 2: the kept sample with acumulado 40 and this one.
            PasosPlugin.guardar(getApplication(), 50);
        }
        assertEquals(2, ArranqueTest.respuesta(a, id).getJSONObject("data").getInt("quedan"));
        assertEquals(2, PasosPlugin.pendientes(getApplication()).length());
    }
}
