package fr.pellalix.rap;

import android.app.Activity;
import android.content.Intent;

/**
 * An intent together with the activity that launches it.
 */
final class IntentWrapper {
    final Activity activity;
    final Intent intent;

    IntentWrapper(final Activity activity, final Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    void launch() {
        // Started from the held activity, not from an application context.
        activity.startActivity(intent);
    }
}
