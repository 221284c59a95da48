// Stands in for the Android support library's RecyclerView (not available here): a ViewGroup that
// stacks its adapter's rows vertically, creates and binds only the rows in view, reuses their holders,
// rebinds them on notifyDataSetChanged and scrolls by touch drag.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {

    public static final int NO_POSITION = -1;

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        boolean detached;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The adapter position this row shows, or NO_POSITION until it is bound again after a change. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> observers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** Every list showing this adapter rebinds its rows at its next layout. */
        public final void notifyDataSetChanged() {
            for (RecyclerView view : observers) {
                view.onDataSetChanged();
            }
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
        int pendingScrollPosition = NO_POSITION;
    }

    private Adapter adapter;
    private LayoutManager layout;
    /** Holders of the rows on screen, top to bottom, in step with the children. */
    private final List<ViewHolder> rows = new ArrayList<>();
    /** Holders whose rows left the screen, kept for reuse. */
    private final List<ViewHolder> scrap = new ArrayList<>();
    private int firstPosition;
    /** How far the first row's top lies above the top padding. */
    private int firstOffset;
    private final int touchSlop;
    private float lastY;
    private boolean dragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** This view's size never depends on its rows, so it is fixed either way. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (layout != null) {
            layout.recyclerView = null;
        }
        layout = layoutManager;
        if (layout != null) {
            layout.recyclerView = this;
        }
        requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /** Removes the old adapter's rows and shows the new adapter (which may be null) from its top. */
    public void setAdapter(Adapter newAdapter) {
        if (adapter != null) {
            adapter.observers.remove(this);
        }
        removeAllViews();
        rows.clear();
        scrap.clear();
        firstPosition = 0;
        firstOffset = 0;
        adapter = newAdapter;
        if (adapter != null) {
            adapter.observers.add(this);
        }
        requestLayout();
    }

    /** As setAdapter: the existing rows are always removed, as removeAndRecycleExistingViews asks. */
    public void swapAdapter(Adapter newAdapter, boolean removeAndRecycleExistingViews) {
        setAdapter(newAdapter);
    }

    void onDataSetChanged() {
        for (ViewHolder holder : rows) {
            holder.position = NO_POSITION;
        }
        requestLayout();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Under wrap_content this takes the room offered, not the rows' height as RecyclerView
        // does.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutRows();
    }

    /** Lays out, top to bottom from firstPosition, the rows that fall inside the padding. */
    private void layoutRows() {
        final List<ViewHolder> old = new ArrayList<>(rows);
        rows.clear();
        for (ViewHolder holder : old) {
            holder.detached = true;
        }
        detachAllViewsFromParent();
        final int count = adapter == null || layout == null ? 0 : adapter.getItemCount();
        if (layout != null && layout.pendingScrollPosition != NO_POSITION && adapter != null) {
            firstPosition = layout.pendingScrollPosition;
            firstOffset = 0;
            layout.pendingScrollPosition = NO_POSITION;
        }
        if (firstPosition >= count) {
            firstPosition = Math.max(0, count - 1);
            firstOffset = 0;
        }
        // Scrolled down past the first row's top: bring in the rows above.
        while (firstOffset < 0 && firstPosition > 0) {
            firstPosition--;
            ViewHolder holder = obtain(firstPosition, old);
            firstOffset += measureRow(holder);
            old.add(holder);
        }
        if (firstOffset < 0) {
            firstOffset = 0;
        }
        final int top = getPaddingTop();
        final int bottom = getHeight() - getPaddingBottom();
        int y = top - firstOffset;
        int position = firstPosition;
        for (; position < count && y < bottom; position++) {
            ViewHolder holder = obtain(position, old);
            int height = measureRow(holder);
            if (y + height <= top && position < count - 1) {
                // Wholly above the top: the next row becomes the first.
                y += height;
                firstPosition = position + 1;
                firstOffset = top - y;
                old.add(holder);
                continue;
            }
            if (holder.detached) {
                attachViewToParent(holder.itemView, -1, holder.itemView.getLayoutParams());
                holder.detached = false;
            } else {
                addViewInLayout(holder.itemView, -1, holder.itemView.getLayoutParams(), true);
            }
            holder.itemView.layout(getPaddingLeft(), y, getPaddingLeft() + holder.itemView.getMeasuredWidth(),
                    y + height);
            rows.add(holder);
            y += height;
        }
        for (ViewHolder holder : old) {
            if (holder.detached) {
                removeDetachedView(holder.itemView, false);
                holder.detached = false;
            }
            holder.position = NO_POSITION;
            scrap.add(holder);
        }
        if (count > 0 && position == count && y < bottom && (firstPosition > 0 || firstOffset > 0)) {
            // Scrolled past the end: move the last row's bottom back to the bottom padding.
            firstOffset -= bottom - y;
            layoutRows();
            return;
        }
        invalidate();
    }

    /** The row already showing this position, else a spare or new holder bound to it. */
    @SuppressWarnings("unchecked")
    private ViewHolder obtain(int position, List<ViewHolder> old) {
        ViewHolder spare = null;
        for (ViewHolder holder : old) {
            if (holder.position == position) {
                old.remove(holder);
                return holder;
            }
            if (spare == null && (holder.position == NO_POSITION || holder.position < firstPosition)) {
                spare = holder;
            }
        }
        if (spare != null) {
            old.remove(spare);
        } else if (!scrap.isEmpty()) {
            spare = scrap.remove(scrap.size() - 1);
        } else {
            // View type is always 0 here; RecyclerView passes the adapter's getItemViewType for
            // the position.
            spare = adapter.onCreateViewHolder(this, 0);
        }
        adapter.onBindViewHolder(spare, position);
        spare.position = position;
        return spare;
    }

    private int measureRow(ViewHolder holder) {
        View view = holder.itemView;
        LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = generateDefaultLayoutParams();
            view.setLayoutParams(params);
        }
        view.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                        getPaddingLeft() + getPaddingRight(), params.width),
                getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.height));
        return view.getMeasuredHeight();
    }

    /**
     * Moves the rows up by dy pixels (down when negative), a screen at most per layout so that only
     * rows near the screen are bound; layoutRows stops them at either end.
     */
    private void scrollRows(int dy) {
        final int step = Math.max(1, getHeight());
        while (dy != 0 && !rows.isEmpty()) {
            int move = Math.max(-step, Math.min(step, dy));
            firstOffset += move;
            layoutRows();
            dy -= move;
        }
    }

    /** Position of the first row wholly inside the padding, or NO_POSITION. */
    int findFirstCompletelyVisiblePosition() {
        for (ViewHolder holder : rows) {
            if (holder.itemView.getTop() >= getPaddingTop()
                    && holder.itemView.getBottom() <= getHeight() - getPaddingBottom()) {
                return holder.position;
            }
        }
        return NO_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = event.getY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getY() - lastY) > touchSlop) {
            dragging = true;
            lastY = event.getY();
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - lastY) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    scrollRows((int) (lastY - event.getY()));
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release stops the scroll; RecyclerView flings on with the finger's velocity.
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
