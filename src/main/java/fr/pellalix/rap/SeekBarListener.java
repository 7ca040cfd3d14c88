/*
 * Reacts only to changes the user makes while a service exists. It seeks the service only while
 * the playlist is playing, but updates the time label for every such change. Programmatic changes
 * and touch start and stop are ignored.
 */
package fr.pellalix.rap;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio122754 audio;

    SeekBarListener(final Audio122754 audio) {
        this.audio = audio;
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {

    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        if (fromUser && audio.audioService != null) {
            if (audio.isPlaylistPlaying()) {
                audio.audioService.seekTo(progress);
            }
            final String formattedTime = TimeFormatter.format(progress);
            audio.setTimeCurrent(formattedTime);
        }
    }
}
