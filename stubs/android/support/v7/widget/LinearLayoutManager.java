// Stand-in for the support library's LinearLayoutManager: the RecyclerView stand-in lays its rows
// out itself, so this only answers which row is first fully visible and scrolls to a row, both
// through a ScrollView parent when the RecyclerView has one.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    private int pendingPosition = -1;

    public LinearLayoutManager(Context context) {
    }

    /** -1 when there are no rows; without a ScrollView parent the rows start in view, so 0. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null || recyclerView.getChildCount() == 0) {
            return -1;
        }
        ScrollView scrollView = scrollParent();
        if (scrollView == null) {
            // Unlike the real class, which checks the row against the RecyclerView's bounds, the
            // first row always counts as fully visible here.
            return 0;
        }
        int top = scrollView.getScrollY();
        int bottom = top + scrollView.getHeight();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View row = recyclerView.getChildAt(i);
            int rowTop = recyclerView.getTop() + row.getTop();
            int rowBottom = recyclerView.getTop() + row.getBottom();
            if (rowTop >= top && rowBottom <= bottom) {
                return i;
            }
        }
        return -1;
    }

    /** Remembered until the rows are laid out, because before that they have no positions. */
    public void scrollToPosition(int position) {
        pendingPosition = position;
        if (recyclerView != null && recyclerView.isLaidOut()) {
            applyPendingScroll();
        }
    }

    void applyPendingScroll() {
        if (pendingPosition < 0 || recyclerView == null) {
            return;
        }
        ScrollView scrollView = scrollParent();
        if (scrollView == null) {
            pendingPosition = -1;   // the rows cannot scroll, so there is nothing to do
            return;
        }
        if (pendingPosition < recyclerView.getChildCount()) {
            View row = recyclerView.getChildAt(pendingPosition);
            scrollView.scrollTo(0, recyclerView.getTop() + row.getTop());
            pendingPosition = -1;
        }
    }

    private ScrollView scrollParent() {
        ViewParent parent = recyclerView.getParent();
        return (parent instanceof ScrollView) ? (ScrollView) parent : null;
    }
}
