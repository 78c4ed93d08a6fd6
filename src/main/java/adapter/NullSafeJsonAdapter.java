package adapter;

import javax.annotation.Nullable;

import p2.f_2;
import p2.k_2;
import p2.p_2;

/**
 * Wraps another adapter so that null values are read and written as JSON null.
 */
public final class NullSafeJsonAdapter<T> extends f_2<T> {

  private final f_2<T> delegate;

  public NullSafeJsonAdapter(f_2<T> delegate) {
    this.delegate = delegate;
  }

  @Nullable
  @Override
  public T b(k_2 in) {
    // A JSON null token is handled here, so the delegate never reads one.
    if (in.o() == k_2.b_2.NULL) {
      return in.l();
    }
    return delegate.b(in);
  }

  @Override public void g(p_2 out, @Nullable T value) {
    // Null values are written here and never reach the delegate's writer.
    if (value == null) {
      out.h();
    } else {
      delegate.g(out, value);
    }
  }

  @Override public String toString() {
    return delegate + ".nullSafe()";
  }
}
