// Stand-in for the io.explod UI kit (io.explod.android.app), a library no registry serves.
// Written from its callers in the app (the animated views and SweetTextView).
package io.explod.android.app.view.anim;

import android.animation.ArgbEvaluator;
import android.animation.TypeEvaluator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Shared interpolators, evaluators and duration helpers.
 */
public final class AnimConstants {

    public static final Interpolator INTERP_DECELERATE = new DecelerateInterpolator();

    public static final Interpolator INTERP_ACCELERATE = new AccelerateInterpolator();

    public static final Interpolator INTERP_ACCEL_DECEL = new AccelerateDecelerateInterpolator();

    /**
     * Blends two ARGB colours channel by channel, typed so the result can be used as an Integer.
     */
    public static final TypeEvaluator<Integer> EVAL_ARGB = new TypeEvaluator<Integer>() {

        private final ArgbEvaluator mArgb = new ArgbEvaluator();

        @Override
        public Integer evaluate(final float fraction, final Integer startValue, final Integer endValue) {
            return (Integer) mArgb.evaluate(fraction, startValue, endValue);
        }
    };

    private AnimConstants() {
    }

    /**
     * Duration for animating a number up to (or down from) value: the base duration plus a bonus
     * for each digit of the integer part that is shown, so longer numbers count a little longer.
     * 0 to 9 count as one digit, 10 to 99 as two, and so on; the sign is ignored.
     */
    public static long getValueAnimationDuration(final float value, final long baseDuration,
                                                 final long bonusPerDigit) {
        long whole = (long) Math.abs(value);
        int digits = 1;
        while (whole >= 10) {
            whole /= 10;
            digits++;
        }
        return baseDuration + (bonusPerDigit * digits);
    }
}
