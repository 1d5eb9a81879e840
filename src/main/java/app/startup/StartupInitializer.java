/*
 * Stateless holder of one static start-up call. The FirebaseApp that initializeApp returns is not
 * kept, so later code gets the default app from Firebase itself.
 */
package app.startup;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * Library start-up run by MainActivity before the device registration.
 */
public abstract class StartupInitializer {

    /**
     * Initialises the default Firebase app. Where the app has no Firebase options,
     * FirebaseApp.initializeApp returns null and nothing else happens.
     */
    public static void initialize(Context context) {
        FirebaseApp.initializeApp(context);
    }
}
