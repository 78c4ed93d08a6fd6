package exception;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

/**
 * A typed option identified by a key, with an optional default value and a cache key updater.
 *
 * @param <T> the type of option message digest.
 */
public final class Option<T> {
    /**
     * Shared no-op updater, so options built with it add nothing to a digest. It ignores its
     * arguments, so one instance serves every type through the unchecked cast in emptyUpdater.
     */
    private static final CacheKeyUpdater<Object> EMPTY_UPDATER = new CacheKeyUpdater<Object>() {
        @Override
        public void update(
                @NonNull byte[] keyBytes,
                @NonNull Object value,
                @NonNull MessageDigest messageDigest) {
        }
    };

    private final T defaultValue;
    private final CacheKeyUpdater<T> updater;
    private final String key;

    /**
     * Encoded lazily without locking. Concurrent callers may each encode, but they get equal
     * bytes, and volatile publishes the array to other threads.
     */
    @Nullable
    private volatile byte[] encodedKey;

    private Option(
            @NonNull String key,
            @Nullable T defaultValue,
            @NonNull CacheKeyUpdater<T> updater) {
        this.key = Preconditions.checkNotEmpty(key);
        this.defaultValue = defaultValue;
        this.updater = Preconditions.checkNotNull(updater);
    }

    @NonNull
    public static <T> Option<T> of(
            @NonNull String key, @Nullable T defaultValue, @NonNull CacheKeyUpdater<T> updater) {
        return new Option<T>(key, defaultValue, updater);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    private static <T> CacheKeyUpdater<T> emptyUpdater() {
        return (CacheKeyUpdater<T>) EMPTY_UPDATER;
    }

    @NonNull
    private byte[] getKeyBytes() {
        if (encodedKey == null) {
            encodedKey = key.getBytes(Key.CHARSET);
        }
        return encodedKey;
    }

    /**
     * Create an option with only a key.
     *
     * @param key option key
     * @param <T> option type
     * @return an option without default value and with an empty updater
     */
    @NonNull
    public static <T> Option<T> keyOnly(@NonNull String key) {
        // With no default, Options.get returns null for this option until a value is set.
        return new Option<T>(key, null, Option.<T>emptyUpdater());
    }

    /**
     * Create an option with a key and a default value.
     *
     * @param key          option key
     * @param defaultValue option default value
     * @param <T>          option type
     * @return an option with the given default value and an empty updater
     */
    @NonNull
    public static <T> Option<T> withDefault(@NonNull String key, @NonNull T defaultValue) {
        return new Option<T>(key, defaultValue, Option.<T>emptyUpdater());
    }

    @Nullable
    public T getDefaultValue() {
        return defaultValue;
    }

    /**
     * Identity is the key alone. Options with the same key but different defaults or updaters are
     * equal, so they replace each other as map keys.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Option) {
            Option<?> other = (Option<?>) o;
            return key.equals(other.key);
        }
        return false;
    }

    /**
     * Update the message digest.
     *
     * @param value option value to update message digest
     */
    public void update(@NonNull T value, @NonNull MessageDigest messageDigest) {
        // The encoded key is passed with the value. With the empty updater nothing is written to
        // the digest.
        updater.update(getKeyBytes(), value, messageDigest);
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
     * A updater to insert data into cache key.
     *
     * @param <T> option type
     */
    public interface CacheKeyUpdater<T> {
        /**
         * Update cache key.
         *
         * @param keyBytes      keyBytes
         * @param value         option value to update message digest
         * @param messageDigest message digest
         */
        void update(@NonNull byte[] keyBytes, @NonNull T value, @NonNull MessageDigest messageDigest);
    }
}
