/*
 * Repeats a glisten callback at random intervals on one shared Handler, holding the target only
 * weakly so that it can still be collected.
 */
package com.quarinia.reign.view;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Draws a quick glimmer on components periodically.
 *
 * @see {@link IGlistens}
 *
 */

public class GlistenHandler {
    private static final long glistenFrqMin = 6000;
    private static final long glistenFrqMax = 11500;
    private static final Handler handler = new Handler();

    /**
     * Uniform delay in milliseconds from 6000 up to 11500; a random value of 0.5 gives 6000 + 0.5
     * × 5500 = 8750.
     */
    private static long glistenFrq() {
        return glistenFrqMin + (long) (Math.random() * (glistenFrqMax - glistenFrqMin));
    }

    public static final void makeGlisten(IGlistens glistens) {
        final WeakReference<IGlistens> ref = new WeakReference<GlistenHandler.IGlistens>(glistens);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final IGlistens glistens = ref.get();
                // Once the target is collected, the runnable stops reposting itself and that loop
                // ends.
                if (glistens != null) {
                    glistens.glisten();

                    handler.postDelayed(this, glistenFrq());
                }
            }
        }, glistenFrq());
    }

    public static interface IGlistens {
        public void glisten();
    }
}
