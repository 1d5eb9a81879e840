/*
 * Checks that a stored boolean flag counts only while its saved app version matches the running
 * version code. checkAndResetFlag returns true when they match; otherwise it returns false and
 * clears the flag.
 */
package app.masjid.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppVersionHelperTest {

    @Test
    public void alarmFlagHoldsForThisVersionAndIsClearedAfterAnUpdate() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore store = new PreferenceStore(context);
        // The test build reports version code 1, which the stored versions below are compared
        // with.
        assertEquals(1, AppVersionHelper.getVersionCode(context));

        store.putBoolean("IS_ALARM_SET", true);
        store.putInt("ALARM_APP_VERSION", 1);
        // The flag is true and its version 1 equals the running 1, so the call returns true.
        assertTrue(AppVersionHelper.checkAndResetFlag(context, "IS_ALARM_SET", "ALARM_APP_VERSION"));

        // 0 differs from the running version 1, so the next call returns false and also sets
        // IS_ALARM_SET to false.
        store.putInt("ALARM_APP_VERSION", 0);
        assertFalse(AppVersionHelper.checkAndResetFlag(context, "IS_ALARM_SET", "ALARM_APP_VERSION"));
        assertFalse(store.getBoolean("IS_ALARM_SET"));
    }
}
