/*
 * Reads and writes optional values through a Moshi delegate. Null is handled here on both read and
 * write, so the delegate only ever sees or writes non-null values.
 */
package adapter;

import javax.annotation.Nullable;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

/**
 * Wraps another adapter so that null values are read and written as JSON null.
 */
public final class NullSafeJsonAdapter<T> extends JsonAdapter<T> {

  private final JsonAdapter<T> delegate;

  public NullSafeJsonAdapter(JsonAdapter<T> delegate) {
    this.delegate = delegate;
  }

  @Nullable
  @Override
  public T fromJson(JsonReader in) {
    // peek does not consume the token, so on a non-null value the delegate still reads it from the
    // start.
    if (in.peek() == JsonReader.Token.NULL) {
      return in.nextNull();
    }
    return delegate.fromJson(in);
  }

  @Override public void toJson(JsonWriter out, @Nullable T value) {
    if (value == null) {
      out.nullValue();
    } else {
      delegate.toJson(out, value);
    }
  }

  @Override public String toString() {
    return delegate + ".nullSafe()";
  }
}
