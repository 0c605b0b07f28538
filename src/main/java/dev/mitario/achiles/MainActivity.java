package dev.mitario.achiles;

import android.os.Bundle;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.BridgeActivity;

import java.util.concurrent.TimeUnit;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must precede super.onCreate, which starts the Capacitor bridge.
        registerPlugin(PasosPlugin.class);
        super.onCreate(savedInstanceState);

        // WorkManager: programa un muestreo cada ~15 min (si el sistema lo permite),
        // sin reemplazar el trabajo si ya estaba encolado.
        PeriodicWorkRequest pedido = new PeriodicWorkRequest.Builder(
                PasosWorker.class, 15, TimeUnit.MINUTES)
                .build();
        // KEEP leaves an existing schedule alone, so launches don't restart the period; 15 min is
        // WorkManager's minimum.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                "achiles-pasos", ExistingPeriodicWorkPolicy.KEEP, pedido);
    }

    /**
     * Blocks the UI thread up to 3 s while waiting for the sensor.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Cada vez que se abre la app, guarda una muestra en silencio.
        PasosPlugin.tomarMuestra(this, 3000);
    }
}
