/*
 * When run, scrolls the given view back to the saved track-info vertical offset, with x kept at 0.
 */
package fr.pellalix.rap;

import android.widget.ScrollView;

final class ScrollRestoreRunnable implements Runnable {
    final Audio122754 audio;
    final ScrollView scrollView;

    ScrollRestoreRunnable(final Audio122754 audio, final ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
