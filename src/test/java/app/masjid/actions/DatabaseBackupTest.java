/*
 * Checks DatabaseBackup.backupAttachedDatabase against the database that DatabaseCopier creates.
 * With external storage mounted, the copy goes to CMF/Backups under the external files dir and
 * matches the source byte for byte. When storage is unmounted, the copy goes under the internal
 * files dir instead, and with no database yet the call fails and leaves backupPath null. Before
 * every test, setUp clears the copier's static instance and sharedDatabase fields, so each test
 * starts with no database created.
 */
package app.masjid.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import app.data.DatabaseCopier;

@RunWith(RobolectricTestRunner.class)
public class DatabaseBackupTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // the copier is a singleton holding an earlier test's files
        for (String name : new String[] {"instance", "sharedDatabase"}) {
            Field field = DatabaseCopier.class.getDeclaredField(name);
            field.setAccessible(true);
            // The fields are static, so set takes null as its target object and stores null.
            field.set(null, null);
        }
    }

    @Test
    public void backupFileEqualsTheAttachedDatabase() throws Exception {
        // ShadowEnvironment sets the state that Environment.getExternalStorageState reports during
        // this test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DatabaseCopier.getInstance(context).createDatabase();
        DatabaseBackup backup = new DatabaseBackup(context);
        assertTrue(backup.backupAttachedDatabase());

        File copy = new File(backup.backupPath);
        assertEquals(new File(context.getExternalFilesDir(null), "CMF/Backups"), copy.getParentFile());
        // The name must be "MasjidFinderAttached-", then one or more non-space characters, then
        // ".sqlite".
        assertTrue(copy.getName().matches("MasjidFinderAttached-\\S+\\.sqlite"));
        // Compares the whole backup with the database file it was copied from.
        assertArrayEquals(Files.readAllBytes(context.getDatabasePath("MasjidFinderAttached.sqlite").toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void withoutExternalStorageTheBackupGoesToTheAppFilesAndWithoutDatabaseItFails() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        DatabaseBackup backup = new DatabaseBackup(context);
        // createDatabase has not run yet in this test, so there is nothing to copy.
        assertFalse(backup.backupAttachedDatabase());
        assertEquals(null, backup.backupPath);

        DatabaseCopier.getInstance(context).createDatabase();
        // The same backup object succeeds once the database exists, and this time it writes under
        // getFilesDir.
        assertTrue(backup.backupAttachedDatabase());
        assertEquals(new File(context.getFilesDir(), "CMF/Backups"), new File(backup.backupPath).getParentFile());
    }
}
