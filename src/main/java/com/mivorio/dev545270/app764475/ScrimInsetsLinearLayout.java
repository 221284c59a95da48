/*
 * A LinearLayout that keeps the system window insets it receives and draws the insetForeground
 * drawable over the top, bottom, left and right inset bands above its children. It reads its
 * attributes from the ScrimInsetsFrameLayout styleable. Drawing is enabled only once insets are
 * known and a drawable exists.
 */
package com.mivorio.dev545270.app764475;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect tempBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // The attributes come from the ScrimInsetsFrameLayout styleable, so both layouts accept
        // the same XML attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (a == null) return;
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // No own drawing before insets arrive; fitSystemWindows turns it on only when a drawable
        // was set.
        setWillNotDraw(true);
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first and the scrim is painted over them.
        super.draw(canvas);
        int width = getWidth(), height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            // Offsetting by the scroll position keeps the scrim on the visible edges rather than
            // the scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            tempBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            tempBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // The left and right bands run only between the top and bottom bands; for example,
            // insets left 0 and right 48 on width 1080 give an empty left band and a right band
            // from 1032 to 1080.
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Restoring to the saved count undoes the translation before the view's other drawing.
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are kept as a copy and used on every later draw.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed, so children are not given them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrimDrawable != null) {
            // Setting the callback only while attached lets the drawable request redraws without
            // keeping a detached view alive.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public static interface InsetsCallback {
    }
}
