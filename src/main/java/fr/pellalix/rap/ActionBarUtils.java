package fr.pellalix.rap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;

/**
 * The app's screens for the action bar: the navigation list holds their titles, and up leads to
 * the launcher activity.
 */
final class ActionBarUtils {
    static final String DASHBOARD_CLASS = "fr.pellalix.rap.Dashboard_000";

    /**
     * The playlist is the app's one screen, the first of the navigation list.
     */
    static int getNavigationIndex(final Context context) {
        return 0;
    }

    static String getNavigationTitle(final Context context, final int index) {
        final String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // An index outside the titles, e.g. -1, or 1 with a single title, shows the app name
        // instead.
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }

    static void setupActionBar(final ActionBar actionBar, final boolean showTitle, final boolean homeAsUp) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        // The home button is clickable exactly when it shows as up.
        actionBar.setHomeButtonEnabled(homeAsUp);
    }

    /**
     * The launcher activity, or null when that is the given screen itself or it cannot be found.
     */
    static Class<?> getUpClass(final Context context) {
        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        final ComponentName component = launch != null ? launch.getComponent() : null;
        // The launcher's class name is compared with the context's own class, so the context has
        // to be the activity itself for this check to match.
        if (component == null || component.getClassName().equals(context.getClass().getName())) {
            return null;
        }
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * A declared parent that this app does not hold has to be replaced.
     */
    static boolean needsUpClass(final String className) {
        try {
            // Only whether the class loads matters here; forName also initializes it.
            Class.forName(className);
            return false;
        } catch (ClassNotFoundException e) {
            return true;
        }
    }

    static boolean canLaunchDashboard() {
        return !needsUpClass(DASHBOARD_CLASS);
    }
}
