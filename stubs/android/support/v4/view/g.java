// Stand-in for the support library's menu-item helper (shrunk name g) as the app uses it for the
// refresh item: b(item) starts the progress by putting an indeterminate ProgressBar in as the
// item's action view, a(item) stops it by removing the action view.
// A MenuItem does not expose its Context, and a ProgressBar needs one. Both the framework's menu
// items and Robolectric's RoboMenuItem inflate setActionView(int) with their menu's context, so
// b() first inflates a public framework layout to borrow that context, then swaps in the
// ProgressBar. Observable: getActionView() is a ProgressBar after b, null after a.
package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

public final class g {
    private g() {
    }

    /** Starts the item's progress indicator. */
    public static void b(MenuItem item) {
        item.setActionView(android.R.layout.simple_list_item_1);
        ProgressBar progress = new ProgressBar(item.getActionView().getContext());
        progress.setIndeterminate(true);
        item.setActionView(progress);
    }

    /** Stops it, giving the item back its normal look. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
