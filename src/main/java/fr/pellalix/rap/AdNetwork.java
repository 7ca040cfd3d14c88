package fr.pellalix.rap;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network that AdManager drives: it follows the activity's lifecycle and shows a banner or
 * an inline ad when it is available.
 */
public abstract class AdNetwork {
    /**
     * What this network reports back to, to reset or load fallbacks.
     */
    AdHost host;
    boolean fallbackMode;

    protected abstract boolean isAvailable();

    public abstract boolean showBanner(Activity activity, ViewGroup adLayout, AdPlacement adPlacement);

    protected abstract boolean showInline(Activity activity, View bannerView);

    protected abstract int getPriority();

    /**
     * The lifecycle hooks do nothing unless a network overrides them.
     */
    public void onCreate(final Activity activity) {
    }

    public void onResume(final Activity activity) {
    }

    public void onPause(final Activity activity) {
    }
}
