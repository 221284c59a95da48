// Stands in for the Android support library's LinearLayoutManager (not available here): the vertical
// list layout of RecyclerView, with its scroll position and visible-row query.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** Puts the row at this position at the top at the next layout; negative positions are ignored. */
    public void scrollToPosition(int position) {
        if (position < 0) {
            return;
        }
        pendingScrollPosition = position;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    /** The first row that lies wholly inside the list, or RecyclerView.NO_POSITION when none does. */
    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.findFirstCompletelyVisiblePosition();
    }
}
