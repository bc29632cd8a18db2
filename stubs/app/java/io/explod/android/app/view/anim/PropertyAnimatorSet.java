// Stand-in for the io.explod UI kit (io.explod.android.app), a library no registry serves.
// Written from its callers in the app (ActivityGraphItemView).
package io.explod.android.app.view.anim;

import android.animation.Animator;
import android.animation.AnimatorSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays PropertyAnimators together, each after its own start delay. Its listeners hear
 * onAnimationStart when the set starts, onAnimationEnd once every animator has finished, and
 * onAnimationCancel (then onAnimationEnd) on {@link #cancel()}.
 */
public class PropertyAnimatorSet {

    private final List<Animator> mAnimators = new ArrayList<Animator>();

    private final List<Animator.AnimatorListener> mListeners = new ArrayList<Animator.AnimatorListener>();

    private AnimatorSet mSet;

    public PropertyAnimatorSet add(final PropertyAnimator... animators) {
        for (final PropertyAnimator animator : animators) {
            if (animator != null) {
                mAnimators.add(animator.getAnimator());
            }
        }
        return this;
    }

    public PropertyAnimatorSet addListener(final Animator.AnimatorListener listener) {
        mListeners.add(listener);
        if (mSet != null) {
            mSet.addListener(listener);
        }
        return this;
    }

    public void start() {
        if (mSet != null) {
            mSet.cancel();
        }
        final AnimatorSet set = new AnimatorSet();
        set.playTogether(mAnimators);
        for (final Animator.AnimatorListener listener : mListeners) {
            set.addListener(listener);
        }
        mSet = set;
        set.start();
    }

    public void cancel() {
        if (mSet != null) {
            mSet.cancel();
        }
    }
}
