/*
 * When the loading dialog is cancelled, cancels any running track-load task with interruption,
 * clears the pending item and task, and removes dialog 3; with no task, nothing happens.
 */
package fr.pellalix.rap;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio122754 audio;

    TaskCancelListener(final Audio122754 audio) {
        this.audio = audio;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        if (audio.trackLoadTask != null) {
            audio.trackLoadTask.cancel(true);

            audio.trackInfoItem = null;

            audio.trackLoadTask = null;
            audio.removeDialog(3);
        }
    }
}
