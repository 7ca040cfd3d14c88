/*
 * Clears the track-info showing flag when its dialog is cancelled, matching what the click
 * listener does on a button press.
 */
package fr.pellalix.rap;

import android.content.DialogInterface;

final class DismissFlagCancelListener implements DialogInterface.OnCancelListener {
    final Audio122754 audio;

    DismissFlagCancelListener(final Audio122754 audio) {
        this.audio = audio;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}
