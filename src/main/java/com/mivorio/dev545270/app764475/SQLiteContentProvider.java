/*
 * Abstract content provider base with a per-thread transaction flag.
 */
package com.mivorio.dev545270.app764475;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
  private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
