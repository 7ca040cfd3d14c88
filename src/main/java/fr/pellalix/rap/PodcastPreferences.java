package fr.pellalix.rap;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    static final String KEY_PLAYBACK_MODE = "PLAYBACK_MODE";

    /**
     * The playback mode chosen in the default preferences; STREAM until one is chosen.
     */
    static PlaybackMode getPlaybackMode(final Context context) {
        // A stored value that is not a PlaybackMode name throws IllegalArgumentException.
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}
