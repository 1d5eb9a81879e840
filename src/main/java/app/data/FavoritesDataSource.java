/*
 * Stores favourite masjid ids in FAV_LIST, one row per id, and refuses duplicates on insert. Each
 * successful add or remove also updates the shared MainActivity.favoriteMasjidIds list of string
 * ids. Creating a FavoritesDataSource calls DatabaseHelper.getInstance, which on first use opens
 * the static handle every method here queries.
 */
package app.data;

import app.address.FavoriteItem;
import app.masjid.actions.AppUtils;
import app.masjid.actions.LogHelper;

import com.talrevik.canadamosquesfinder.MainActivity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes FAV_LIST through the static DatabaseHelper.writableDatabase. Changes are
 * mirrored into MainActivity.favoriteMasjidIds.
 */
public class FavoritesDataSource {

    private final String tag = "FavoritesDataSource";
    private DatabaseHelper dbHelper;
    /**
     * cursorToFavorite looks columns up by name, so this order does not matter.
     */
    private final String[] columns = {"ID", "MASJID_ID", "CREATED_DATE", "MODIFIED_DATE"};
    private Context context;

    /**
     * getFavorites replaces this list on each call. If it fails before the replacement, the
     * previous value is returned, which is null at first.
     */
    public List favorites = null;

    public FavoritesDataSource(Context context) {

        try {
            this.context = context;
            this.dbHelper = DatabaseHelper.getInstance(context);

        } catch (Exception e) {
            LogHelper.logError(tag, "Constructor", e);
        }
    }

    /**
     * The cursor must include all four columns, since a missing one gives index -1 and the getter
     * then fails.
     */
    private FavoriteItem cursorToFavorite(Cursor cursor) {

        int id = cursor.getInt(cursor.getColumnIndex("ID"));
        int masjidId = cursor.getInt(cursor.getColumnIndex("MASJID_ID"));
        String createdDate = cursor.getString(cursor.getColumnIndex("CREATED_DATE"));
        String modifiedDate = cursor.getString(cursor.getColumnIndex("MODIFIED_DATE"));

        return new FavoriteItem(id, masjidId, createdDate, modifiedDate);
    }

    /**
     * Returns the new row id. It returns -1 when the id is already stored (insert's own -1 failure
     * value also comes through as -1) and 0 after an exception. Example: adding 42 twice returns
     * the new ID first, then -1.
     */
    public int addFavorite(int masjidId) {

        int newId = 0;

        try {

            // The id is stored and mirrored as its decimal string, the same form removeFavorite
            // must receive.
            String masjidIdStr = String.valueOf(masjidId);
            String[] selectArgs = new String[]{masjidIdStr};

            String[] columns = {"MASJID_ID"};

            Cursor selectCursor = DatabaseHelper.writableDatabase.query(
                    "FAV_LIST", columns, "MASJID_ID = ?", selectArgs, null, null, null);

            // Only the count is needed, so the query fetches just MASJID_ID.
            int rows = selectCursor.getCount();
            selectCursor.close();

            if (rows > 0) {
                LogHelper.logInfo(tag, "add", "Already exists!");
                return -1;
            }

            if (!AppUtils.isBlank(masjidIdStr)) {
                ContentValues values = new ContentValues();
                values.put("MASJID_ID", masjidIdStr);
                values.put("CREATED_DATE", AppUtils.currentDateTimeString());
                long insertId = DatabaseHelper.writableDatabase.insert("FAV_LIST", null, values);

                LogHelper.logInfo(tag, "add", String.format("Successfully added: %s", insertId));

                if(MainActivity.favoriteMasjidIds == null){
                    MainActivity.favoriteMasjidIds = new ArrayList<>();
                }

                // The in-memory list changes only after the insert call has returned.
                MainActivity.favoriteMasjidIds.add(String.valueOf(masjidId));

                newId = (int) insertId;
            }

        } catch (Exception e) {
            LogHelper.logError(tag, "add", e);
        }

        return newId;
    }

    public List getFavorites() {
        try {

            // Creates the table when missing so the query below cannot fail on an absent table.
            if (!dbHelper.tableExists("FAV_LIST")) {
                dbHelper.createFavoritesTable();
            }

            favorites = new ArrayList<>();
            Cursor cursor = DatabaseHelper.writableDatabase.query(
                    "FAV_LIST", columns, null, null, null, null, null);

            // A fresh cursor starts before the first row, so moveToNext visits every row.
            while (cursor != null && cursor.moveToNext()) {

                FavoriteItem favorite = cursorToFavorite(cursor);
                favorites.add(favorite);
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        } catch (Exception e) {
            LogHelper.logError(tag, "getFavorites", e);
        }

        return favorites;
    }

    /**
     * masjidId must be in the String.valueOf form that addFavorite stores, or the in-memory list
     * keeps the entry. The method returns true even when zero rows are deleted. If
     * favoriteMasjidIds is null, the row is still deleted but false is returned.
     */
    public boolean removeFavorite(String masjidId) {
        boolean successful = false;
        try {

            String[] selectArgs = {masjidId};

            int rows = DatabaseHelper.writableDatabase.delete("FAV_LIST", "MASJID_ID = ?", selectArgs);

            LogHelper.logInfo(tag, "removeFavorite", String.format("%s row(s) removed successfully", rows));

            // masjidId is a String, so this is List.remove(Object), which drops the first equal
            // entry, not removal by index.
            MainActivity.favoriteMasjidIds.remove(masjidId);

            successful = true;
        } catch (Exception e) {
            LogHelper.logError(tag, "removeFavorite", e);
        }

        return successful;
    }

}
