// Stand-in for the io.explod UI kit (io.explod.android.app), a library no registry serves.
// Written from its callers in the app (ActivityGraphItemView).
package io.explod.android.app.view.anim;

import android.animation.Animator;

/**
 * An Animator.AnimatorListener whose callbacks do nothing; override only those needed.
 */
public class SimpleAnimatorListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(final Animator animation) {
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
    }

    @Override
    public void onAnimationCancel(final Animator animation) {
    }

    @Override
    public void onAnimationRepeat(final Animator animation) {
    }
}
