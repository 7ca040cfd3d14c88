package fr.pellalix.rap;

import android.view.View;
import android.view.ViewGroup;

final class ViewFinder {
    /**
     * The child of the container at the index, or null when there is none.
     */
    static View findView(final View container, final int index) {
        // A null container, a view that is not a group, or an out-of-range index gives null rather
        // than throwing.
        if (container instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) container;
            if (index >= 0 && index < group.getChildCount()) {
                return group.getChildAt(index);
            }
        }
        return null;
    }
}
