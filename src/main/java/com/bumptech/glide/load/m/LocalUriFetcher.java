package com.bumptech.glide.load.m;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import com.bumptech.glide.load.DataSource;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A base class for retrieving data from a {@link ContentResolver} by {@link Uri}.
 *
 * @param <T> The type of data that will be loaded.
 */
public abstract class LocalUriFetcher<T> implements DataFetcher<T> {

  private T g;
  private final Uri e;
  private final ContentResolver f;

  public LocalUriFetcher(ContentResolver contentResolver, Uri uri) {
    this.f = contentResolver;
    this.e = uri;
  }

  /**
   * Final, so subclasses change only how data is opened and closed, not the callback flow.
   */
  @Override
  public final void loadData(e.d.a.h_2 priority,
      DataCallback<? super T> callback) {
    try {
      g = a(this.e, f);
    } catch (FileNotFoundException e) {
      // The result is not used; nothing is logged.
      Log.isLoggable("LocalUriFetcher", Log.DEBUG);
      // Only FileNotFoundException reaches the callback; other exceptions propagate out of
      // loadData.
      callback.onLoadFailed(e);
      return;
    }

    callback.onDataReady(g);
  }

  @Override
  public void cleanup() {
    // Data is null if loading failed or never ran, leaving nothing to close.
    if (g != null) {
      try {
        // Close errors are dropped, so cleanup never throws an IOException.
        a(g);
      } catch (IOException e) {
        // Ignored.
      }
    }
  }

  @Override
  public void cancel() {
    // Do nothing.
  }

  /**
   * Load the resource of type T for the given {@link Uri}.
   *
   * @param uri The {@link Uri} of the data to load
   * @param contentResolver Instance of {@link android.content.ContentResolver}
   */
  protected abstract T a(Uri uri, ContentResolver contentResolver)
      throws FileNotFoundException;

  /**
   * Closes the data.
   *
   * @param data The data that will be closed.
   */
  protected abstract void a(T data) throws IOException;

  @Override
  public DataSource getDataSource() {
    return DataSource.LOCAL;
  }
}
