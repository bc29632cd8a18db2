package com.quarinia.reign.helpers;

import android.graphics.PointF;

public class MathHelper {

    /**
     * Degrees are measured from the positive x-axis. Where y grows downward, as on screen, angles
     * run clockwise, e.g. 90 gives (centerX, centerY + radius).
     */
    public static PointF calculatePointOnCircle(float centerX, float centerY, float radius, int degrees) {
        float x = (float) (centerX + radius * Math.cos(Math.toRadians(degrees)));
        float y = (float) (centerY + radius * Math.sin(Math.toRadians(degrees)));

        return new PointF(x, y);
    }

}
