package fr.pellalix.rap;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio122754 audio;

    TaskCancelListener(final Audio122754 audio) {
        this.audio = audio;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Does nothing when no task exists, so dialog 3 is then left up.
        if (audio.trackLoadTask != null) {
            // Passing true lets the running task be interrupted.
            audio.trackLoadTask.cancel(true);

            Audio122754.access$5300(audio);

            Audio122754.access$5000(audio);
            audio.removeDialog(3);
        }
    }
}
