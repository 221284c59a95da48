package com.mivorio.dev545270.app764475;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the app theme and of the toolbar theme it names. */
public final class ThemeUtils {
  /**
   * The fallback for any attribute with no colour, not only titles: white with alpha 0xDF, which
   * is 223 of 255.
   */
  private static final int DEFAULT_TITLE_COLOR = 0xDFFFFFFF;

  private ThemeUtils() {
  }

  /** The resource id a theme attribute points at, 0 when the theme does not set it. */
  public static int getAttrResourceId(Context context, int attr) {
    TypedValue value = new TypedValue();
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  public static int getAttrColor(Context context, int attr) {
    // The array holds the one attribute asked for, so index 0 below is that attribute.
    TypedArray array = context.obtainStyledAttributes(new int[] {attr});
    try {
      return array.getColor(0, DEFAULT_TITLE_COLOR);
    } finally {
      // The array is recycled in finally, so it is returned even when getColor throws.
      array.recycle();
    }
  }

  public static Context createThemedContext(Context context, int themeResId) {
    return new ContextThemeWrapper(context, themeResId);
  }

  /** The primary text colour of a themed context, as its toolbar title shows. */
  public static int getTitleColor(Context themedContext) {
    return getAttrColor(themedContext, android.R.attr.textColorPrimary);
  }

  /** The colour dimmed by the theme's disabled alpha, for controls that are off. */
  public static int getSubduedColor(Context themedContext, int color) {
    TypedValue value = new TypedValue();
    // Half alpha is used when the theme sets no disabledAlpha.
    float alpha = themedContext.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
        ? value.getFloat() : 0.5f;
    // Only alpha is scaled and the colour channels are kept. For example, alpha 255 at 0.5 gives
    // round(127.5) = 128.
    return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color),
        Color.blue(color));
  }
}
