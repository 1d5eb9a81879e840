/*
 * Copies a bundled SQLite file from the app's assets into the app's databases folder and keeps one
 * read-write handle to it for the whole process. getInstance hands out one shared object.
 * createDatabase picks a path from two preference values rather than from whether the file is
 * present: it copies when DB_COPIED_OVER is unset, and it deletes and re-copies through upgrade
 * when the stored version is below 1. It then opens the shared handle. upgrade relies on two
 * earlier steps: doesDatabaseExist having set dbFile, and openDatabase having set sharedDatabase.
 */
package app.data;

import app.masjid.actions.LogHelper;
import app.masjid.actions.PreferenceStore;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DatabaseCopier {

    /**
     * Static handle shared by every caller. openDatabase opens it only while it is null, and
     * upgrade resets it to null so the next openDatabase reopens the freshly copied file.
     */
    private static SQLiteDatabase sharedDatabase;
    private final boolean forceCopy = false;
    private static DatabaseCopier instance;

    private Context context;
    String dbPath = "";
    /**
     * Ends in a slash, so copyDatabase can append the file name directly.
     */
    private String dbDirectory;
    String dbFileName = "";
    private final boolean readOnly = false;
    byte[] buffer = null;

    private final String tag = this.getClass().getSimpleName();
    private final URL remoteUrl = null;
    private final String emptyString = "";
    private final String orderClause = "Country COLLATE LOCALIZED ASC, City, Name";
    public String createTableSql = "CREATE TABLE IF NOT EXISTS TEST_TABLE\n" +
            "(\n" +
            " _ID INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL,\n" +
            " Name varchar(100),\n" +
            " Address varchar(100),\n" +
            " Phone varchar(100),\n" +
            " Email varchar(100),\n" +
            " Website varchar(100),\n" +
            " Age INTEGER\n" +
            " );";

    /**
     * Set by doesDatabaseExist; upgrade deletes this file, so that method must have run first.
     */
    File dbFile = null;
    int dbVersion = 0;
    PreferenceStore prefs;

    /**
     * Exceptions are only logged, which can leave context, dbDirectory or prefs null for later
     * calls.
     */
    private DatabaseCopier(Context context) {
        try {
            this.context = context;
            this.dbDirectory = this.context.getApplicationInfo().dataDir + "/databases/";
            prefs = new PreferenceStore(this.context);

        } catch (Exception e) {
            LogHelper.logError(tag, "Constructor", e);
        }
    }

    /**
     * Streams the asset in 1024-byte chunks into a new file, overwriting any existing file of that
     * name. It returns true only if every step succeeds; any exception is logged and gives false.
     */
    private boolean copyDatabase(String filename) {

        try {
            InputStream dbAsset = context.getAssets().open(filename);
            File dir = new File(this.dbDirectory);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String filePath = this.dbDirectory + filename;

            OutputStream dbOut = new FileOutputStream(filePath);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = dbAsset.read(buffer)) > 0) {
                dbOut.write(buffer, 0, length);
            }

            dbOut.flush();
            dbOut.close();
            dbAsset.close();

            // The flags are written only after the copy completes, so a failed copy leaves
            // DB_COPIED_OVER unset and the next createDatabase tries again.
            prefs.putBoolean("DB_COPIED_OVER", true);
            // Version 1 is exactly the threshold createDatabase checks, so a fresh copy is not
            // copied again.
            prefs.putInt("MASJID_DB_VERSION", 1);
            return true;

        } catch (Exception error) {
            LogHelper.logError(tag, "copyDataBase", error);
        }

        return false;
    }

    /**
     * Stores the application context rather than the caller's; on later calls the context argument
     * is ignored.
     */
    public static DatabaseCopier getInstance(Context context) {
        if (instance == null) {
            //if the instance is null, create a new instance
            instance = new DatabaseCopier(context.getApplicationContext());
        }

        //return the instance
        return instance;
    }

    /**
     * Reuses the open handle, so repeated calls open the file only once.
     */
    private void openDatabase() {
        if (sharedDatabase == null)
            sharedDatabase = SQLiteDatabase.openDatabase(this.context.getDatabasePath("MasjidFinderAttached.sqlite").getAbsolutePath(),
                    null, SQLiteDatabase.OPEN_READWRITE);// shared opened db
    }

    public void createDatabase() {

        try {

            // Called for its side effect of setting dbFile, which upgrade deletes; its result does
            // not steer the branch below.
            boolean dbExists = doesDatabaseExist(context, "MasjidFinderAttached.sqlite");

            // Example: flag true and version 0 opens the database, then upgrade deletes and
            // re-copies it and stores version 1. On the next launch version 1 skips straight to
            // openDatabase.
            if (prefs.getBoolean("DB_COPIED_OVER")) {
                //An existing database
                int dbVersion = prefs.getInt("MASJID_DB_VERSION");
                if (dbVersion < 1) {
                    openDatabase();
                    upgrade();
                }
            } else
            //No database exists port one from assets
            {
                try {
                    if (copyDatabase("MasjidFinderAttached.sqlite"))
                        LogHelper.logInfo(tag, "createDataBase", "MasjidFinderAttached.sqlite DB created");
                } catch (Exception error) {

                    LogHelper.logError(tag, "createDataBase", error);
                    // An Error is not an Exception, so the outer catch lets it reach the caller.
                    throw new Error("Error copying database");
                }
            }

            // Runs on every path; after upgrade the handle is already open, so this does nothing.
            openDatabase();

        } catch (Exception error) {

            LogHelper.logError(tag, "createDataBase", error);
        }
    }

    public boolean doesDatabaseExist(Context context, String databaseName) {

        try {
            // Sets the shared dbFile field as well as answering the question; an exception gives
            // false.
            dbFile = context.getDatabasePath((databaseName));
            return dbFile.exists();

        } catch (Exception e) {
            LogHelper.logError(tag, "doesDatabaseExist", e);
        }
        return false;
    }

    /**
     * The handle is closed and nulled before the file is deleted so openDatabase later opens the
     * new copy. A null sharedDatabase or dbFile throws here, and the error is only logged. If the
     * copy fails, sharedDatabase stays null.
     */
    public void upgrade(){

        LogHelper.logInfo(tag, "upgrade", "Database version is higher. Start upgrading...");

        try{
            sharedDatabase.close();
            sharedDatabase = null;
            boolean fileDeleted = dbFile.delete();

            LogHelper.logInfo(tag, "upgrade", "DB fileDeleted: " + fileDeleted);

            if(copyDatabase("MasjidFinderAttached.sqlite")){
                openDatabase();
            }

        }catch (Exception error){
            LogHelper.logError(tag, "upgrade", error);
        }
    }
}
