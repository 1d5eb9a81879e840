package app.pool;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import androidx.core.util.Pools;
import androidx.core.util.Preconditions;

/**
 * Synchronized (thread-safe) {@link Pools.SimplePool}.
 * 
 * <p>This class extends {@link Pools.SimplePool} and synchronizes access to its methods to
 * make them accessible from any thread.</p>
 * 
 * @param <T> The type of objects managed by this pool.
 */
public class SynchronizedPool<T> extends Pools.SimplePool<T> {
    /**
     * Lock used to synchronize access to the pool methods.
     */
    private final Object lock = new Object();

    /**
     * Creates a new SynchronizedPool with the specified maximum size.
     * @param maxPoolSize The maximum size of the pool.
     */
    public SynchronizedPool(@IntRange(from = 1) int maxPoolSize) {
        super(maxPoolSize);
    }

    /**
     * Releases the specified instance to the pool, synchronizing access.
     * @param instance The instance to release to the pool.
     * @return The result of {@link Pools.SimplePool#release}.
     */
    @Override
    public boolean release(@NonNull T instance) {
        // Null is rejected before the lock is taken, so a bad argument fails without waiting on
        // other threads.
        Preconditions.checkNotNull(instance, "instance");
        // One private lock guards both release and acquire, so neither can run concurrently with
        // the other on this instance.
        synchronized (lock) {
            return super.release(instance);
        }
    }

    /**
     * Acquires an instance from the pool, synchronizing access.
     * @return The result of {@link Pools.SimplePool#acquire}.
     */
    @Override
    public T acquire() {
        synchronized (lock) {
            return super.acquire();
        }
    }
}
