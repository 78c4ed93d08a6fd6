package exception;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.CachedHashCodeArrayMap;

import java.security.MessageDigest;

/**
 * A class for storing and retrieving typed configuration options.
 */
public final class Options implements Key {
    /**
     * Keys compare through Option.equals, which means by key string. A later option with the same
     * key overwrites the earlier value.
     */
    private final ArrayMap<Option<?>, Object> values = new CachedHashCodeArrayMap<>();

    private static <T> void updateEntry(
            @NonNull Option<T> option, @NonNull Object value, @NonNull MessageDigest md) {
        // The cast is unchecked. It matches only because set accepts values typed to their option.
        option.update((T) value, md);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // ArrayMap keeps entries ordered by key hash, so for distinct hashes the digest does not
        // depend on insertion order.
        for (int i = 0; i < values.size(); i++) {
            updateEntry(values.keyAt(i), values.valueAt(i), messageDigest);
        }
    }

    /**
     * Returns the value of the given option if it has one, or the option's default value otherwise.
     *
     * @param option The option to retrieve the value of.
     * @param <T>    The type of the option.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(@NonNull Option<T> option) {
        // containsKey separates a stored value from absence, so the default applies only when the
        // option was never set.
        return values.containsKey(option) ? (T) values.get(option) : option.getDefaultValue();
    }

    /**
     * Adds all the options in the given Options object, overwriting any values for conflicting keys.
     *
     * @param options The Options object.
     */
    public void putAll(@NonNull Options options) {
        values.putAll(options.values);
    }

    /**
     * As {@link ArrayMap#put(Object, Object)}
     */
    @NonNull
    public <T> Options set(@NonNull Option<T> option, @NonNull T value) {
        values.put(option, value);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options) o;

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
}
