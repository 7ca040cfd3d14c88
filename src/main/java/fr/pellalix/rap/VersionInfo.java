package fr.pellalix.rap;

import android.content.Context;
import android.content.pm.PackageManager;

final class VersionInfo {
    /**
     * The manifest's versionName, or an empty string when the package cannot be read.
     */
    static String getVersionName(final Context context) {
        try {
            // versionName itself can be null when the manifest sets none, and is then returned as
            // null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
