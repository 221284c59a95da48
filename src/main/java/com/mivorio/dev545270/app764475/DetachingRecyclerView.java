/*
 * A RecyclerView that drops its adapter whenever it is detached from the window, so the adapter's
 * item views are recycled instead of kept by a view no longer shown; otherwise it behaves like the
 * base class.
 */
package com.mivorio.dev545270.app764475;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        /* this call to swapAdapter removes the adapter and
           recycles its existing views.
        */
        swapAdapter(null,true);
    }
}
