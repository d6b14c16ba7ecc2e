package com.bumptech.glide.load;

import java.security.MessageDigest;

/**
 * A collection of {link Option}s and their values.
 */
public final class Options implements Key {

  /**
   * Indexed map; updateDiskCacheKey walks it by position.
   */
  private final d.d.a<Option<?>, Object> values = new e.d.a.t.b<>();

  /**
   * Replaces all current mappings in this options with mappings from the given other options.
   *
   * @param other Other options to pull values from.
   */
  public void a(Options other) {
    values.a(other.values);
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof Options) {
      Options other = (Options) o;
      // Compares only stored values. Defaults held by the Option itself are not compared.
      return values.equals(other.values);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  @Override
  public String toString() {
    return "Options{" + "values=" + values + '}';
  }

  /**
   * Set an option which overrides the any default provided by the {link
   * Option}.
   *
   * @param option The id of the option.
   * @param value The value to use, or {@code null}.
   * @param <T> The type class of the value.
   * @return this
   */
  public <T> Options a(Option<T> option, T value) {
    values.put(option, value);
    return this;
  }

  /**
   * Get the value for the given option if it exists in this option map, or the option's default
   * value if no value has been provided. Otherwise null.
   *
   * @param option The id of the option.
   * @param <T> The type class of the value.
   * @return The value or the default if the value has not be set, or null if no default is given.
   */
  @SuppressWarnings("unchecked")
  public <T> T a(Option<T> option) {
    // Uses containsKey rather than a null check, so an explicitly stored null overrides the
    // default.
    return values.containsKey(option) ? (T) values.get(option) : option.a();
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    // Only options set on this map contribute to the key; an unset option's default adds nothing.
    for (int i = 0; i < values.size(); i++) {
      Option<?> key = values.b(i);
      Object value = values.d(i);
      a(key, value, messageDigest);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> void a(Option<T> key, Object value, MessageDigest md) {
    key.a((T) value, md);
  }
}
