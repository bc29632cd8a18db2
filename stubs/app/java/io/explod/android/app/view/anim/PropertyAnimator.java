// Stand-in for the io.explod UI kit (io.explod.android.app), a library no registry serves.
// Written from its callers in the app (the animated views, SweetTextView, ActivityGraphItemView).
package io.explod.android.app.view.anim;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A fluent property animation. Unlike ObjectAnimator it also drives private setters: the setter
 * "set" + Property is looked up on the target's class and its superclasses (any visibility), made
 * accessible, and called from a ValueAnimator on every frame.
 */
public class PropertyAnimator {

    private final ValueAnimator mAnimator;

    private final Object mTarget;

    private final Method mSetter;

    private PropertyAnimator(final Object target, final String property, final ValueAnimator animator,
                             final Class<?> primitiveType, final Class<?> boxedType) {
        mTarget = target;
        mAnimator = animator;
        mSetter = findSetter(target.getClass(), property, primitiveType, boxedType);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                applyValue(animation.getAnimatedValue());
            }
        });
    }

    /**
     * Animates the float property (setter "set" + property taking a float) through values.
     */
    public static PropertyAnimator ofFloat(final Object target, final String property, final float... values) {
        return new PropertyAnimator(target, property, ValueAnimator.ofFloat(values), float.class, Float.class);
    }

    /**
     * Animates the int property (setter "set" + property taking an int) through values.
     */
    public static PropertyAnimator ofInt(final Object target, final String property, final int... values) {
        return new PropertyAnimator(target, property, ValueAnimator.ofInt(values), int.class, Integer.class);
    }

    public PropertyAnimator setDuration(final long duration) {
        mAnimator.setDuration(duration);
        return this;
    }

    public PropertyAnimator setInterpolator(final Interpolator interpolator) {
        mAnimator.setInterpolator(interpolator);
        return this;
    }

    public PropertyAnimator setStartDelay(final long startDelay) {
        mAnimator.setStartDelay(startDelay);
        return this;
    }

    public PropertyAnimator setEvaluator(final TypeEvaluator<?> evaluator) {
        mAnimator.setEvaluator(evaluator);
        return this;
    }

    public PropertyAnimator addListener(final Animator.AnimatorListener listener) {
        mAnimator.addListener(listener);
        return this;
    }

    public void start() {
        mAnimator.start();
    }

    public void cancel() {
        mAnimator.cancel();
    }

    /**
     * @return the underlying animator, e.g. to play it in an AnimatorSet
     */
    public ValueAnimator getAnimator() {
        return mAnimator;
    }

    private void applyValue(final Object value) {
        final Object arg;
        // An evaluator may hand back another Number type than the setter takes.
        if (value instanceof Number) {
            final Class<?> param = mSetter.getParameterTypes()[0];
            if (param == int.class || param == Integer.class) {
                arg = ((Number) value).intValue();
            } else {
                arg = ((Number) value).floatValue();
            }
        } else {
            arg = value;
        }
        try {
            mSetter.invoke(mTarget, arg);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot call " + mSetter, e);
        } catch (InvocationTargetException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }

    private static Method findSetter(final Class<?> targetClass, final String property,
                                     final Class<?> primitiveType, final Class<?> boxedType) {
        final String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Class<?> c = targetClass; c != null; c = c.getSuperclass()) {
            Method method = findDeclared(c, name, primitiveType);
            if (method == null) {
                method = findDeclared(c, name, boxedType);
            }
            if (method != null) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new IllegalArgumentException("No setter " + name + "(" + primitiveType.getName() + ") on "
                + targetClass.getName());
    }

    private static Method findDeclared(final Class<?> c, final String name, final Class<?> type) {
        try {
            return c.getDeclaredMethod(name, type);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
