// Stand-in for the support library's RecyclerView: a vertical LinearLayout that holds one row per
// adapter position. It recycles nothing: setAdapter() and the adapter's notifyDataSetChanged()
// drop all rows and create and bind them again. It does not scroll by itself; put it in a
// ScrollView when the rows may not fit (LinearLayoutManager scrolls that parent).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class RecyclerView extends LinearLayout {
    private Adapter adapter;
    private LayoutManager layoutManager;
    private final ArrayList<ViewHolder> holders = new ArrayList<>();

    public RecyclerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /** Used when inflated from layout XML. */
    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            // Here an adapter serves only the last RecyclerView it was set on; the real one
            // notifies every RecyclerView observing it.
            adapter.recyclerView = this;
        }
        rebuildRows();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null) {
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
        }
    }

    /** Nothing to optimise: every row is a child view sized by the LinearLayout. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // a scroll asked for before the rows had their positions is done now
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).applyPendingScroll();
        }
    }

    /** Rows of the previous binding lose their position, as stale rows do in the real widget. */
    @SuppressWarnings("unchecked")
    private void rebuildRows() {
        for (ViewHolder holder : holders) {
            holder.position = -1;
        }
        holders.clear();
        removeAllViews();
        if (adapter != null) {
            addRows(adapter);
        }
    }

    private <VH extends ViewHolder> void addRows(Adapter<VH> rows) {
        int count = rows.getItemCount();
        for (int position = 0; position < count; position++) {
            // The view type is always 0 here; the real widget passes getItemViewType(position).
            VH holder = rows.onCreateViewHolder(this, 0);
            holder.position = position;
            rows.onBindViewHolder(holder, position);
            holders.add(holder);
            addView(holder.itemView);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** Rebuilds every row of the RecyclerView this adapter is set on (main thread only). */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.rebuildRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The position this row was last bound at; -1 before binding or once rows are rebuilt. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
