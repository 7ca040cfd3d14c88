package fr.pellalix.rap;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;

/**
 * The action bar's navigation list. It holds this screen alone, so picking any entry keeps the
 * screen's own entry selected.
 */
final class NavigationListener implements ActionBar.OnNavigationListener {
    private final int navigationIndex;
    private final ActionBar actionBar;

    NavigationListener(final Context context, final int navigationIndex, final Activity activity,
                       final ActionBar actionBar) {
        this.navigationIndex = navigationIndex;
        this.actionBar = actionBar;
    }

    @Override
    public boolean onNavigationItemSelected(final int itemPosition, final long itemId) {
        if (itemPosition != navigationIndex) {
            // Reselecting calls this listener again with navigationIndex, which then does nothing,
            // so the round ends there.
            actionBar.setSelectedNavigationItem(navigationIndex);
        }
        // True marks the selection as handled.
        return true;
    }
}
