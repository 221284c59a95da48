/*
 * A TextView that always reports itself as focused, so behaviour tied to focus, such as a marquee,
 * keeps running without the view holding real focus. Focus-loss callbacks are not passed on, so
 * losing focus does not stop that behaviour.
 */
package com.mivorio.dev545270.app764475;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
    }

    public ScrollingTextView(Context context) {
            super(context);
    }

    @Override
    public boolean isFocused() {
            // Always true, whatever the real focus state is.
            return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
            // Only focus gains reach TextView; a loss is dropped so the view behaves as if still
            // focused.
            if(focused)
                    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
            // Losing window focus is likewise not passed on, so the text keeps scrolling when a
            // dialog or another window takes focus.
            if(focused)
                    super.onWindowFocusChanged(focused);
    }
}
