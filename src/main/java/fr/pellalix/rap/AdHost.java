package fr.pellalix.rap;

import android.app.Activity;
import android.view.View;

/**
 * What an ad network reports back to: the manager that picks the fallback networks.
 */
public interface AdHost {
    void resetFallbackIndex();

    /**
     * topLevelAdContainer is the view that a fallback network is placed in.
     */
    void loadFallbackNetwork(Activity activity, View topLevelAdContainer);
}
