package com.bumptech.glide.load;

import java.security.MessageDigest;

/**
 * A class for creating and managing arbitrary options.
 *
 * @param <T> The type class of the option.
 */
public final class Option<T> {
  /**
   * Shared updater used when none is given; options that use it add nothing to the disk cache key.
   */
  private static final b<Object> e_4 =
      new b<Object>() {
        @Override
        public void a(byte[] keyBytes, Object value, MessageDigest messageDigest) {
          // Do nothing.
        }
      };

  private final T a;
  private final b<T> b;
  private final String key;
  /**
   * Lazily cached key bytes, volatile so other threads see the written array. Concurrent first
   * calls may each encode, producing equal bytes.
   */
  private volatile byte[] d;

  /**
   * Returns a new Option for the given id without a default value.
   *
   * @param key A non-null string unique identifier.
   */
  public static <T> Option<T> a(String key) {
    return new Option<>(key, null /*defaultValue*/, Option.<T>b());
  }

  @SuppressWarnings("unchecked")
  private static <T> b<T> b() {
    // The no-op ignores its value, so one instance serves every T.
    return (b<T>) e_4;
  }

  private Option(String key, T defaultValue, b<T> updater) {
    e.d.a.t.j_2.a(key);
    this.key = key;
    a = defaultValue;
    e.d.a.t.j_2.a(updater);
    this.b = updater;
  }

  private byte[] c() {
    if (d == null) {
      d = key.getBytes(Key.CHARSET);
    }
    return d;
  }

  /**
   * Equality and hash use only the key. Options with the same key but different defaults or
   * updaters count as the same map key.
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof Option) {
      Option<?> other = (Option<?>) o;
      return key.equals(other.key);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }

  @Override
  public String toString() {
    return "Option{" + "key='" + key + '\'' + '}';
  }

  /**
   *  Returns a new Option for the given id with the given default value and an updater that
   *  does nothing.
   *
   * @param key See {@link Option#key}.
   * @param defaultValue The default value to use if no other value is provided.
   */
  public static <T> Option<T> a(String key, T defaultValue) {
    return new Option<>(key, defaultValue, Option.<T>b());
  }

  /**
   * Returns a new Option for the given id with the given default value and the given updater.
   *
   * @param key See {@link Option#key}.
   * @param defaultValue The default value to use if no other value is provided.
   * @param updater An updater to write the value of this option into the disk cache key if
   *     necessary.
   */
  public static <T> Option<T> a(String key, T defaultValue, b<T> updater) {
    return new Option<>(key, defaultValue, updater);
  }

  /**
   * Returns the default value provided when constructing the option.
   */
  public T a() {
    return a;
  }

  /**
   * If necessary, updates the disk cache key with the value of this option.
   *
   * @param value The current value for this option, can be {@code null} if no value was provided
   *              or the default value is {@code null}.
   * @param messageDigest The message digest to update.
   */
  @SuppressWarnings("unchecked")
  public void a(T value, MessageDigest messageDigest) {
    // The updater gets the encoded key bytes so it can write both key and value into the digest.
    b.a(c(), value, messageDigest);
  }

  /**
   * A callback that allows implementations to update the disk cache key by writing the value
   * associated with the given option.
   *
   * @param <T> The type of data associated with the given option.
   */
  public interface b<T> {
    /**
     * Update the disk cache key with the given option and associated data.
     *
     * @param keyBytes The bytes representing the Option's {@link Option#key}.
     * @param value The value associated with the given id, or the default value if no value was
     *              set, or {@code null} if no value was set and no default value was provided.
     * @param messageDigest The messageDigest to update.
     */
    void a(byte[] keyBytes, T value, MessageDigest messageDigest);
  }
}
