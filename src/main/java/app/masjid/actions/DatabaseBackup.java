/*
 * Copies an app SQLite database file into a timestamped copy under a CMF/Backups folder. External
 * storage is preferred when it is mounted; otherwise the app's internal files folder is used.
 * copyDatabaseTo builds the backup name, gets the folder from createExternalDir or
 * createInternalDir, channel-copies the source and records the result in backupPath.
 * backupAttachedDatabase is the entry point; each failure is logged and reported as false.
 */
package app.masjid.actions;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Calendar;

public class DatabaseBackup {

    private final String tag = getClass().getSimpleName();
    private final Context context;
    /**
     * Set only after a successful copy, so after a failed run it still holds the previous backup's
     * path, or null.
     */
    public String backupPath;
    private String backupFileName;

    public DatabaseBackup(Context context) {
        this.context = context;
    }

    /**
     * Returns true only when the source database exists and the whole copy finishes; a missing
     * source or an IOException gives false.
     */
    private boolean copyDatabaseTo(File oldFile, String databaseFileName) {
        FileChannel inChannel;
        FileChannel outChannel;
        try {
            File backupFile;
            FileInputStream fis;
            String extension = "";
            // Spaces in the formatted time become dashes, so the file name contains no spaces.
            String currentTimestamp = AppUtils.compactFormatter.format(Calendar.getInstance().getTime()).replace(" ", "-");
            int extensionI = databaseFileName.lastIndexOf('.');
            // The extension is kept only if a dot exists past the first character and is not the
            // last one. For example, "MasjidFinderAttached.sqlite" keeps ".sqlite" and becomes
            // "MasjidFinderAttached-<time>.sqlite".
            if ( ((extensionI > 0) && (extensionI +1) != databaseFileName.length()) ) {
                extension = databaseFileName.substring(extensionI);
            }
            this.backupFileName = String.format("%s-%s%s", databaseFileName.replace(extension, ""), currentTimestamp, extension);
            if (isExternalStorageMounted()) {
                backupFile = createExternalDir("CMF/Backups");
            } else {
                backupFile = createInternalDir("CMF/Backups");
            }
            // Null comes from createExternalDir when storage is missing or the folder cannot be
            // made.
            if (backupFile == null)  return false;

            backupFile = new File(backupFile, this.backupFileName);

            // the source is always looked up by name
            File sourceFile = context.getDatabasePath(databaseFileName);
            // Copy the database into the backup folder
            if (sourceFile.exists()) {
                fis = new FileInputStream(sourceFile);
                FileOutputStream fos = new FileOutputStream(backupFile);
                inChannel = fis.getChannel();
                outChannel = fos.getChannel();
                // One transferFrom call copies the source's full size into the backup starting at
                // offset 0.
                outChannel.transferFrom(inChannel, 0, inChannel.size());
                fis.close();
                fos.close();
                this.backupPath = backupFile.getAbsolutePath();
                LogHelper.logInfo(tag, "backupDB", "Database successfully copied to download folder - Path: " + this.backupPath);
                return true;
            }
        } catch (IOException e) {
            LogHelper.logError(tag, "backupDB", e);
        }
        return false;
    }

    public boolean backupAttachedDatabase() {
        return copyDatabaseTo(context.getDatabasePath("MasjidFinderAttached.sqlite"), "MasjidFinderAttached.sqlite");
    }

    /**
     * True if the path exists at all, even as a plain file; mkdirs runs only when nothing is
     * there.
     */
    public boolean ensureDirectory(File directory) {
        boolean isDirectory = directory.isDirectory();
        boolean isDirOrFile = directory.exists();
        return isDirectory || isDirOrFile || directory.mkdirs();
    }

    public File createExternalDir(String path) {
        File extorIntDir = null;
        // Below Android 10 (Q) the shared storage root is used; from Q on, the app-specific
        // external folder, which getExternalFilesDir can return as null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            extorIntDir = Environment.getExternalStorageDirectory();
        } else {
            extorIntDir = context.getExternalFilesDir(null);
        }

        if (extorIntDir == null || !extorIntDir.isDirectory()) {
            LogHelper.logWarning(tag, "createDirOnExternalStorage", "Storage card not found " + extorIntDir);
            return null;
        }
        File file = new File(extorIntDir, path);
        if (!ensureDirectory(file)) {
            LogHelper.logDebug(tag, "createDirOnExternalStorage", "Unable to create " + file);
            return null;
        }
        return file;
    }

    /**
     * The mkdirs result is not checked; if an exception occurs, the files root itself is returned
     * instead of the subfolder.
     */
    public File createInternalDir(String folderName) {
        try {
            File rootFolder = this.context.getFilesDir();
            File myMediaFolder = new File(rootFolder, folderName);
            if (!myMediaFolder.exists() || !myMediaFolder.isDirectory()) {
                myMediaFolder.mkdirs();
            }
            return myMediaFolder;
        } catch (Exception e) {
            LogHelper.logError(tag, "createDirOnInternalStorage", e);
            return this.context.getFilesDir();
        }
    }

    public boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}
