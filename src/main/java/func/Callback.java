package func;

/**
 * A function that takes one value and gives back one result.
 */
public interface Callback<T, R> {
    R apply(T t);
}
