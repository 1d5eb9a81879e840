/*
 * Keeps one ApiServer in a static field and passes its address to the app through the api.baseUrl
 * system property. await pumps the main looper so that callbacks posted from worker threads run on
 * the test thread.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/** The API server stand-in for the tests, and waiting for the app's network answers. */
public final class TestApi {

    /**
     * Null until the first server() call in this sandbox's class loader.
     */
    private static ApiServer server;

    private TestApi() {
    }

    /**
     * Starts the server once per Robolectric sandbox and points AppConfig's setting at it. Call it
     * before any app class reads AppConfig (a test's @Before does).
     */
    public static synchronized ApiServer server() throws Exception {
        if (server == null) {
            server = ApiServer.start();
            System.setProperty("api.baseUrl", server.baseUrl());
        }
        return server;
    }

    /** Runs the main looper until the condition holds (answers arrive from other threads), 10 s at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idles before each check so that callbacks posted since the last pass have run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The deadline is checked after the condition, so a condition met on the last pass
            // still wins. The wait can run past 10 s by one idle and one sleep.
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}
