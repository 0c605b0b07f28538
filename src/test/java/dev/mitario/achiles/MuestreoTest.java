/*
 * Checks how step samples reach the stored queue: when the activity resumes, from the enqueued
 * background work, and under guardar's own rules. Each test reads the queue back through
 * pendientes. unaMuestra asserts the queue holds exactly one sample with the given acumulado.
 */
package dev.mitario.achiles;

import static dev.mitario.achiles.ArranqueTest.cola;
import static dev.mitario.achiles.ArranqueTest.contador;
import static dev.mitario.achiles.ArranqueTest.esperarTrabajo;
import static dev.mitario.achiles.ArranqueTest.lanzar;
import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MuestreoTest {

    private static void unaMuestra(long acumulado) throws Exception {
        JSONArray m = PasosPlugin.pendientes(getApplication());
        assertEquals(1, m.length());
        assertEquals(acumulado, m.getJSONObject(0).getLong("acumulado"));
    }

    @Test
    public void alReanudar() throws Exception {
        // No step counter: the start and the work store nothing, and the work still succeeds.
        ActivityController<MainActivity> c = lanzar().setup();
        esperarTrabajo();
        assertEquals(0, PasosPlugin.pendientes(getApplication()).length());
        // The counter is added only after the work's run, so the sample can only come from the
        // pause and resume below.
        contador(321);
        c.pause().resume();
        unaMuestra(321);
    }

    @Test
    public void enSegundoPlano() throws Exception {
        // Registered before the activity starts, so it is present when the enqueued work looks for
        // it.
        contador(555);
        lanzar().create(); // not resumed: only the enqueued work reads the step counter
        esperarTrabajo();
        unaMuestra(555);
    }

    @Test
    public void reglas() throws Exception {
        // An unparsable stored queue reads as empty rather than failing.
        cola("{roto");
        assertEquals(0, PasosPlugin.pendientes(getApplication()).length());
        PasosPlugin.guardar(getApplication(), 7);
        PasosPlugin.guardar(getApplication(), 7); // same minute: not stored again
        unaMuestra(7);

        JSONArray c = new JSONArray();
        // The queue is seeded with 4000 samples, acumulado 0 to 3999. After one more guardar it
        // still holds 4000: the oldest (0) is dropped and 9000 is appended last, so the cap keeps
        // the newest 4000.
        for (int i = 0; i < 4000; i++) c.put(new JSONObject().put("acumulado", i));
        cola(c.toString());
        PasosPlugin.guardar(getApplication(), 9000);
        JSONArray m = PasosPlugin.pendientes(getApplication());
        assertEquals(4000, m.length());
        assertEquals(1, m.getJSONObject(0).getLong("acumulado"));
        assertEquals(9000, m.getJSONObject(3999).getLong("acumulado"));
    }
}
