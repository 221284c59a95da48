package com.mivorio.dev545270.app764475;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks: loads one result from one parameter off the UI thread; the
 * subclasses hand it to their listener in onPostExecute, on the UI thread. A cancelled task
 * hands over nothing.
 */
public abstract class LoaderTask<P, R> extends AsyncTask<P, Void, R> {

  @SafeVarargs
  @Override
  protected final R doInBackground(P... params) {
    // Only the first parameter is used. With none, load is not called and the result is null.
    return params.length > 0 ? load(params[0]) : null;
  }

  protected abstract R load(P param);
}
