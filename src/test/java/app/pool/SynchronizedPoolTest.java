/*
 * Checks a pool that holds one instance: acquire on an empty pool gives null, only one released
 * object is kept, that same object comes back once, and releasing null throws.
 */
package app.pool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SynchronizedPoolTest {

    @Test
    public void releasedInstancesAreAcquiredAgainUpToThePoolSize() {
        SynchronizedPool<Object> pool = new SynchronizedPool<>(1);
        Object kept = new Object();
        assertNull(pool.acquire());
        assertTrue(pool.release(kept));
        // The capacity is one and the kept object is still pooled, so this second release returns
        // false and the new object is dropped.
        assertFalse(pool.release(new Object()));
        assertSame(kept, pool.acquire());
        assertNull(pool.acquire());
        try {
            pool.release(null);
            fail();
        } catch (NullPointerException expected) {
        }
    }
}
