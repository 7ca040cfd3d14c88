/*
 * Ad network stub that is never available, shows nothing and has priority 0; the class itself is
 * not final, but every override is, so a subclass cannot change these results.
 */
package fr.pellalix.rap;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class NoopNetworkOne extends AdNetwork {
    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    public final boolean showBanner(final Activity activity, final ViewGroup adLayout, final AdPlacement adPlacement) {
        return false;
    }

    @Override
    protected final boolean showInline(final Activity activity, final View bannerView) {
        return false;
    }

    @Override
    protected final int getPriority() {
        return 0;
    }
}
