/*
 * Opens and versions the local SQLite file "MasjidFinder.db", which holds prayer timings,
 * favourites and tasbih lists. The opened database is published in the public static
 * writableDatabase, and the data-source classes query that handle directly. On a version change,
 * onUpgrade first reads existing favourites and tasbihs into fields, clears stored prayer-time
 * preferences, drops the three tables and calls onCreate. onCreate then rebuilds the tables and
 * re-adds the saved rows. The create*Table methods let callers rebuild a single missing table on
 * demand.
 */
package app.data;

import app.address.FavoriteItem;
import app.address.SavedPlace;
import app.masjid.actions.LogHelper;
import app.masjid.actions.PreferenceStore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    private final Context context;
    private static DatabaseHelper helperInstance;

    private final String tag = "MySQLiteHelper";

    /**
     * Set by getInstance, by initializeInstance, or from the db passed to onCreate or onUpgrade,
     * whichever comes first.
     */
    public static SQLiteDatabase writableDatabase;

    /**
     * Exactly the tables onUpgrade drops; they must match the three CREATE statements in onCreate.
     */
    private final String[] tableNames = {"Prayer_Timings", "FAV_LIST", "TASBIH_LIST"};

    /**
     * Holds FavoriteItem objects saved by onUpgrade and read back by onCreate; it is null until an
     * upgrade runs.
     */
    private List favorites;
    /**
     * Holds the rows saved by onUpgrade; onCreate casts each one to SavedPlace.
     */
    private List tasbihs;

    private DatabaseHelper(Context context) {
        // Raising this version number makes the framework call onUpgrade the next time an older
        // file is opened.
        super(context, "MasjidFinder.db", null, 5);
        this.context = context;
    }

    /**
     * helperInstance is assigned before getWritableDatabase runs. During an upgrade, the data
     * sources created inside onUpgrade call getInstance and get this same object back instead of
     * building another.
     */
    public static DatabaseHelper getInstance(Context context) {

        if (helperInstance == null) {
            //if the instance is null, create a new instance
            helperInstance = new DatabaseHelper(context.getApplicationContext());

            LogHelper.logInfo("MySQLiteHelper", "getInstance", "Creating Instance of Helper");

            if (writableDatabase == null) {
                LogHelper.logInfo("MySQLiteHelper", "getInstance", "MyDatabase is null...");
                writableDatabase = helperInstance.getWritableDatabase();
            }
        }

        //return the instance
        return helperInstance;
    }

    /**
     * Uses plain CREATE TABLE, so it throws if FAV_LIST already exists; FavoritesDataSource checks
     * tableExists first.
     */
    public void createFavoritesTable() {

        initializeInstance();

        String sqlQuery = "CREATE TABLE FAV_LIST(ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "MASJID_ID INT," +
                "CREATED_DATE TEXT," +
                "MODIFIED_DATE DATETIME DEFAULT CURRENT_TIMESTAMP); ";

        writableDatabase.execSQL(sqlQuery);
    }

    public void createPrayerTimingsTable() {

        initializeInstance();

        String sqlQuery = "CREATE TABLE Prayer_Timings(DAY INT," +
                "FAJAR TEXT," +
                "SHURUQ TEXT," +
                "DUHR TEXT," +
                "ASR TEXT," +
                "ASR_HANAFI TEXT," +
                "ASR_SHAFI TEXT," +
                "MAGRIB TEXT," +
                "ISHA TEXT," +
                "DATE_ISLAMIC TEXT); ";

        writableDatabase.execSQL(sqlQuery);

    }

    public void createTasbihTable() {

        initializeInstance();

        String sqlQuery = "CREATE TABLE TASBIH_LIST(ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "NAME TEXT," +
                "COUNT INT," +
                "CREATED_DATE TEXT," +
                "MODIFIED_DATE TEXT DEFAULT CURRENT_TIMESTAMP); ";

        writableDatabase.execSQL(sqlQuery);
    }

    /**
     * Counts matching sqlite_master rows. It returns false for a null name, a null or closed
     * database, an empty cursor or any exception, and true only when the count is above zero.
     */
    public boolean tableExists(String tableName) {

        boolean successful = false;
        Cursor cursor = null;
        try {
            if (tableName == null || writableDatabase == null || !writableDatabase.isOpen()) {
                LogHelper.logInfo(tag, "doesTableExists", writableDatabase);
                return false;
            }

            cursor = writableDatabase.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", tableName});

            if (!cursor.moveToFirst()) {
                return false;
            }

            int count = cursor.getInt(0);
            cursor.close();
            successful = count > 0;

        } catch (Exception error) {
            LogHelper.logError(tag, "doesTableExist", error);
        }
        return successful;
    }

    /**
     * Uses helperInstance, so getInstance must have been called at least once before.
     */
    public void initializeInstance() {

        LogHelper.logInfo(tag, "initializeInstance", writableDatabase);

        if (writableDatabase == null) {

            writableDatabase = helperInstance.getWritableDatabase();
        }
    }

    /**
     * Called by the framework for a brand-new file and directly by onUpgrade after the drops. Any
     * failure is logged and the remaining steps are skipped.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {

            if (writableDatabase == null) {
                LogHelper.logInfo(tag, "onCreate", "MyDatabase is null...");
                // Publishing db here lets the data sources below write through the static handle
                // while getWritableDatabase has not yet returned.
                writableDatabase = db;
            }

            String allSqlQueries = "CREATE TABLE Prayer_Timings(DAY INT," +
                    "FAJAR TEXT," +
                    "SHURUQ TEXT," +
                    "DUHR TEXT," +
                    "ASR TEXT," +
                    "ASR_HANAFI TEXT," +
                    "ASR_SHAFI TEXT," +
                    "MAGRIB TEXT," +
                    "ISHA TEXT," +
                    "DATE_ISLAMIC TEXT); ";

            db.execSQL(allSqlQueries);

            allSqlQueries = "CREATE TABLE FAV_LIST(ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "MASJID_ID INT," +
                    "CREATED_DATE TEXT," +
                    "MODIFIED_DATE DATETIME DEFAULT CURRENT_TIMESTAMP); ";

            db.execSQL(allSqlQueries);

            allSqlQueries = "CREATE TABLE TASBIH_LIST(ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "NAME TEXT," +
                    "COUNT INT," +
                    "CREATED_DATE TEXT," +
                    "MODIFIED_DATE TEXT DEFAULT CURRENT_TIMESTAMP); ";

            db.execSQL(allSqlQueries);

            // favorites and tasbihs are only filled by onUpgrade, so a fresh install restores
            // nothing.
            if (this.favorites != null && this.favorites.size() > 0) {

                // addFavorite skips ids already present, so each saved favourite is restored at
                // most once.
                FavoritesDataSource dataSource = new FavoritesDataSource(this.context);

                for (Object val : this.favorites) {

                    FavoriteItem favorite = (FavoriteItem) val;
                    dataSource.addFavorite(favorite.getMasjidId());
                }
            }

            if (this.tasbihs != null && this.tasbihs.size() > 0) {

                TasbihDataSource dataSource = new TasbihDataSource(this.context);

                for (Object val : this.tasbihs) {

                    SavedPlace place = (SavedPlace) val;
                    dataSource.addTasbih(place);
                }
            }

        } catch (Exception error) {
            LogHelper.logError(tag, "onCreate", error);
        }
    }

    /**
     * The base implementation refuses a downgrade by throwing; here that exception is logged
     * instead of propagating to the caller of getWritableDatabase.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        try {

            super.onDowngrade(db, oldVersion, newVersion);

        } catch (Exception error) {
            LogHelper.logError(tag, "onDowngrade", error);
        }
    }

    /**
     * Order matters: the old rows are read before the tables are dropped, because onCreate re-adds
     * them from the fields.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        try {

            if (writableDatabase == null) {
                LogHelper.logInfo(tag, "onUpgrade", "MyDatabase is null...");
                // Without this, the data sources below would find writableDatabase still null,
                // since getWritableDatabase has not returned yet.
                writableDatabase = db;
            }

            LogHelper.logWarning(tag, "onUpgrade", String.format("Upgrading database from version %s to %s, which will destroy all old data", oldVersion, newVersion));

            // With a null context nothing is saved, so favourites and tasbihs are lost when the
            // tables are dropped.
            if (this.context != null) {

                PreferenceStore prefs = new PreferenceStore(this.context);

                // Stored prayer-time location and state are cleared because Prayer_Timings is
                // dropped below and its rows are not carried over.
                prefs.putString("PT_CITY_COUNTRY", "");
                prefs.putString("PT_COUNTRY_NAME", "");
                prefs.putString("PT_CODE", "");
                prefs.putString("PT_CITY_NAME", "");

                prefs.putInt("PT_FETCHED_YEAR", 0);
                prefs.putString("PT_ORIG_ASR", "");
                prefs.putBoolean("PT_ASR_RELOAD_REQUIRED", false);

                FavoritesDataSource favoritesDataSource = new FavoritesDataSource(this.context);
                // getFavorites creates FAV_LIST first if it is missing, so an older schema without
                // the table still yields a list.
                this.favorites = favoritesDataSource.getFavorites();

                TasbihDataSource tasbihDataSource = new TasbihDataSource(this.context);
                this.tasbihs = tasbihDataSource.getTasbihs();
            }

            for(String name: tableNames){

                // IF EXISTS keeps a missing table from failing the loop.
                String dropQuery = "DROP TABLE IF EXISTS " + name;
                db.execSQL(dropQuery);
            }

            onCreate(db);

        } catch (Exception e) {
            LogHelper.logError(tag, "onUpgrade", e);
        }
    }
}
