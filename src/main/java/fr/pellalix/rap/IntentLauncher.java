package fr.pellalix.rap;

import android.app.Activity;
import android.content.Intent;

/**
 * Launches Intents through the ad launcher.
 */
public final class IntentLauncher {
    /**
     * Launches the intent.
     *
     * @param activity where the intent originated
     * @param intent which will be launched
     */
    public static void launchIntent(final Activity activity, final Intent intent) {
        // prepare must run before launch.
        AdLauncher.prepare();
        // The intent is wrapped together with its activity so the launcher has both.
        AdLauncher.launch(
                activity,
                new IntentWrapper(activity, intent)
        );
    }
}
