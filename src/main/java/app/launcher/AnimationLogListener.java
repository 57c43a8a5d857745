/*
 * Animator listener that writes a debug log entry when an animation starts, ends or is cancelled,
 * and does nothing on repeat. Each log call takes its tag from one string helper and its message
 * from a second, separate helper.
 */
package app.launcher;

import android.animation.Animator;

import com.pririra.util.Logger;

public final class AnimationLogListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(final Animator animator) {
        Logger.debug(
                StringUtils.xorTransform(""),
                ServiceHolder.xorDecode(""));
    }

    @Override
    public void onAnimationEnd(final Animator animator) {
        Logger.debug(
                StringUtils.xorTransform(""),
                ServiceHolder.xorDecode(""));
    }

    /**
     * Repeats are left out, so a looping animation logs only at start and at end or cancel.
     */
    @Override
    public void onAnimationRepeat(final Animator animator) {
    }

    @Override
    public void onAnimationCancel(final Animator animator) {
        Logger.debug(
                StringUtils.xorTransform(""),
                ServiceHolder.xorDecode(""));
    }
}
