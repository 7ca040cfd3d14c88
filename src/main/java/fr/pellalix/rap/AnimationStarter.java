/*
 * Starts an animation on a view when run, holding the view only weakly so a queued runnable does
 * not keep it reachable; a collected view, a null animation or a GONE view is skipped.
 */
package fr.pellalix.rap;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(final View view, final Animation animation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public void run() {
        final View view = viewRef.get();

        if (view != null && animation != null &&
            view.getVisibility() != View.GONE) {
            view.startAnimation(animation);
        }
    }
}
