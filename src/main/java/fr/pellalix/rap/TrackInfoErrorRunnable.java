/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package fr.pellalix.rap;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio122754 audio;

    TrackInfoErrorRunnable(final Audio122754 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
