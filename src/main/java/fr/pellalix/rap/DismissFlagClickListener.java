/*
 * Clears the track-info showing flag when any button of its dialog is clicked, whichever button it
 * is.
 */
package fr.pellalix.rap;

import android.content.DialogInterface;

final class DismissFlagClickListener implements DialogInterface.OnClickListener {
    final Audio122754 audio;

    DismissFlagClickListener(final Audio122754 audio) {
        this.audio = audio;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        audio.showingTrackInfo = false;
    }
}
