package com.bumptech.glide.load.m;

import android.content.res.AssetManager;
import android.util.Log;

import com.bumptech.glide.load.DataSource;

import java.io.IOException;

/**
 * A base class for retrieving types from {@link android.content.res.AssetManager}.
 *
 * @param <T> The type of data to be loaded.
 */
public abstract class AssetPathFetcher<T> implements DataFetcher<T> {

  private final String e;
  private T g;
  private final AssetManager f;

  public AssetPathFetcher(AssetManager assetManager, String assetPath) {
    this.f = assetManager;
    this.e = assetPath;
  }

  /**
   * Load and decode the data contained by the {@link AssetManager}.
   *
   * @param assetManager {@code AssetManager} of file to load.
   * @param path      Path of the asset.
   */
  protected abstract T a(AssetManager assetManager, String path) throws IOException;

  /**
   * Close the decoded data for clean up.
   *
   * @param data Data to close.
   */
  protected abstract void a(T data) throws IOException;

  @Override
  public void loadData(e.d.a.h_2 priority, DataCallback<? super T> callback) {
    try {
      // The loaded data is kept so cleanup can close it later.
      g = a(f, this.e);
    } catch (IOException e) {
      // The result is not used; nothing is logged.
      Log.isLoggable("AssetPathFetcher", Log.DEBUG);
      // Only IOException reaches the callback; other exceptions propagate out of loadData.
      callback.onLoadFailed(e);
      return;
    }
    callback.onDataReady(g);
  }

  @Override
  public void cleanup() {
    // Nothing to close when loading failed or never ran.
    if (g == null) {
      return;
    }

    try {
      // Close errors are swallowed, so cleanup never throws an IOException.
      a(g);
    } catch (IOException e) {
      // Ignored.
    }
  }

  /**
   * Loading finishes within loadData, leaving nothing for cancel to stop.
   */
  @Override
  public void cancel() {
    // Do nothing.
  }

  @Override
  public DataSource getDataSource() {
    return DataSource.LOCAL;
  }
}
