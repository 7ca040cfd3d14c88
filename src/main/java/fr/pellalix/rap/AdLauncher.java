package fr.pellalix.rap;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * The ad side of an activity: forwards its lifecycle to AdManager and launches its intents.
 * No interstitial is shown, so an intent is launched at once.
 */
final class AdLauncher {
    static void prepare() {
        AdManager.init();
    }

    static void launch(final Activity activity, final IntentWrapper wrapper) {
        // The activity is not used; the wrapper launches the intent itself.
        wrapper.launch();
    }

    /**
     * Lets AdManager place a fallback network in the activity's content layout.
     */
    static void attachTo(final Activity activity, final ViewGroup container) {
        // Each attach makes its own AdManager and resets it before loading into the container.
        final AdManager manager = new AdManager();
        manager.resetFallbackIndex();
        manager.loadFallbackNetwork(activity, container);
    }

    static void onCreate(final Activity activity) {
        AdManager.dispatchCreate(activity);
    }

    static void onStart(final Activity activity) {
        // Networks are checked on start and again on stop.
        AdManager.checkNetworks();
    }

    /**
     * No ad work on restart, destroy or back.
     */
    static void onRestart() {
    }

    static void onResume(final Activity activity) {
        AdManager.dispatchResume(activity);
    }

    static void onPause(final Activity activity) {
        AdManager.dispatchPause(activity);
    }

    static void onStop(final Activity activity) {
        AdManager.checkNetworksAgain();
    }

    static void onDestroy(final Activity activity) {
    }

    static void onBackPressed(final Activity activity) {
    }
}
