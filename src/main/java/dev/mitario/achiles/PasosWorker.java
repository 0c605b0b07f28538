package dev.mitario.achiles;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Muestreo periódico. WorkManager corre esto aunque la app esté cerrada; cada
 * vez lee el contador y guarda una muestra.
 *
 * El sistema puede espaciar estas ejecuciones (Doze, ahorro de batería), así que
 * no son cada 15 minutos exactos.
 */
public class PasosWorker extends Worker {

    public PasosWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    /**
     * Success even without a reading, so WorkManager never retries; the 5 s wait runs off the UI
     * thread.
     */
    @Override
    public Result doWork() {
        PasosPlugin.tomarMuestra(getApplicationContext(), 5000);
        return Result.success();
    }
}
