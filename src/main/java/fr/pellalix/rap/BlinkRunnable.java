/*
 * Each run flips the current-time view between visible and invisible and records the new state in
 * timeCurrentHidden, so repeated runs make it blink; without a view nothing changes.
 */
package fr.pellalix.rap;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Audio122754 audio;

    BlinkRunnable(final Audio122754 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        if (audio.timeCurrentView != null) {
            if (audio.timeCurrentHidden) {
                audio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                audio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            audio.timeCurrentHidden = !audio.timeCurrentHidden;
        }
    }
}
