/*
 * Keeps named counters in TASBIH_LIST through the static DatabaseHelper.writableDatabase. dbHelper
 * is used only to create the table when it is missing, and only addTasbih and getTasbihs do that
 * check. addTasbih and updateTasbih first query for a clashing NAME and refuse to write when one
 * exists, so names stay unique. addTasbih returns -1 for a duplicate, 0 on an exception, and
 * otherwise the insert result. removeTasbih and updateTasbih report through booleans.
 */
package app.data;

import app.address.SavedPlace;

import app.masjid.actions.AppUtils;
import app.masjid.actions.LogHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps tasbih entries in TASBIH_LIST, carried as SavedPlace: title is NAME, count is COUNT,
 * createdDate and modifiedDate are CREATED_DATE and MODIFIED_DATE. Queries use the static
 * DatabaseHelper.writableDatabase.
 */
public class TasbihDataSource
{

	private Context context;

	private final String tag = "TasbihDataSource";

	/**
	 * Rebuilt on each getTasbihs call; null until then.
	 */
	public List tasbihs = null;
	private DatabaseHelper dbHelper;

	private final String[] columns = { "ID", "NAME", "COUNT", "CREATED_DATE", "MODIFIED_DATE" };

	public TasbihDataSource(Context context)
	{
		try
		{
			this.context = context;
			dbHelper = DatabaseHelper.getInstance(context);
		}
		catch (Exception exception)
		{
			LogHelper.logError(tag, "Constructor", exception);
		}
	}

	private SavedPlace readTasbih(Cursor c)
	{

		int id = c.getInt(c.getColumnIndex("ID"));

		String name = c.getString(c.getColumnIndex("NAME"));
		int count = c.getInt(c.getColumnIndex("COUNT"));

		String createdDate = c.getString(c.getColumnIndex("CREATED_DATE"));
		String modifiedDate = c.getString(c.getColumnIndex("MODIFIED_DATE"));

		// Arguments are in the order id, name, count, created date, modified date.
		return new SavedPlace(id, name, count, createdDate, modifiedDate);
	}

	public int addTasbih(SavedPlace savedPlace)
	{

		long _id = 0;

		try
		{

			// make sure the table exists
			if (!this.dbHelper.tableExists("TASBIH_LIST"))
				this.dbHelper.createTasbihTable();

			// check if name is unique
			String[] values = new String[] { savedPlace.getTitle() };

			String whereClause = "NAME = ?";

			Cursor cursor = DatabaseHelper.writableDatabase.query("TASBIH_LIST", new String[] { "NAME" },
				whereClause, values, null, null, null);

			// Any row with the same NAME counts as a clash, and nothing is inserted.
			int rows = cursor.getCount();
			cursor.close();
			if (rows > 0)
			{
				LogHelper.logInfo(tag, "add", "Already exists!");
				return -1;
			}

			// insert the new row
			ContentValues insertValues = new ContentValues();

			// Key here is column name and then value is the value!
			insertValues.put("NAME", savedPlace.getTitle());
			insertValues.put("COUNT", savedPlace.getCount());

			// blank dates default to the current date and time
			insertValues.put("CREATED_DATE", AppUtils.isBlank(savedPlace.getCreatedDate()) ? AppUtils.currentDateTimeString() : savedPlace.getCreatedDate());
			// A blank created or modified date is replaced with the current date and time.
			insertValues.put("MODIFIED_DATE", AppUtils.isBlank(savedPlace.getModifiedDate()) ? AppUtils.currentDateTimeString() : savedPlace.getModifiedDate());

			// insert returns the new rowid, or -1 if SQLite rejects the row; the long is narrowed
			// to int on return.
			_id = DatabaseHelper.writableDatabase.insert("TASBIH_LIST", null, insertValues);

			LogHelper.logInfo(tag, "add", String.format("Successfully added: %s", _id));
		}
		catch (Exception exception)
		{
			LogHelper.logError(tag, "add", exception);
			return 0;
		}

		return (int) _id;
	}

	public SavedPlace getTasbih(String id)
	{

		// Returned empty when no row has this ID or the query throws.
		SavedPlace savedPlace = new SavedPlace();
		try
		{
			String[] values = { id };

			String whereClause = "ID = ?";

			Cursor cursor = DatabaseHelper.writableDatabase.query("TASBIH_LIST", columns, whereClause, values, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				savedPlace = readTasbih(cursor);
			}
			cursor.close();
		}
		catch (Exception exception)
		{
			LogHelper.logError(tag, "getTasbih", exception);
		}

		return savedPlace;
	}

	public List getTasbihs()
	{

		// make sure the table exists
		try
		{

			if (!this.dbHelper.tableExists("TASBIH_LIST"))
				this.dbHelper.createTasbihTable();

			tasbihs = new ArrayList();

			Cursor cursor = DatabaseHelper.writableDatabase.query("TASBIH_LIST", columns, null, null, null, null, null);

			while (cursor != null && cursor.moveToNext())
			{
				SavedPlace savedPlace = readTasbih(cursor);
				tasbihs.add(savedPlace);
			}

			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		catch (Exception exception)
		{
			LogHelper.logError(tag, "getTasbihs", exception);
		}

		return tasbihs;
	}

	public boolean removeTasbih(String id)
	{
		// Only an exception sets this to false, so deleting zero rows still returns true.
		boolean isRemoved = true;
		try
		{
			String[] values = { id };
			String whereClause = "ID = ?";

			int rowsAffected = DatabaseHelper.writableDatabase.delete("TASBIH_LIST", whereClause, values);

			LogHelper.logInfo(tag, "removeTasbih", rowsAffected + " row(s) removed successfully");
		}
		catch (Exception exception)
		{
			LogHelper.logError(tag, "removeTasbih", exception);
			isRemoved = false;
		}

		return isRemoved;
	}

	/**
	 * Used to update tasbih
	 */
	public boolean updateTasbih(SavedPlace savedPlace)
	{

		boolean isUpdated = false;

		try
		{
			// check if name is unique
			String[] values = new String[] { savedPlace.getTitle(), String.valueOf(savedPlace.getId()) };

			// The row being updated is left out of the check. Example: row 3 named "A" can keep
			// the name "A", but cannot take a name that another row already uses.
			String whereClause = "NAME = ?" + " AND " + "ID <> ?";

			Cursor cursor = DatabaseHelper.writableDatabase.query("TASBIH_LIST", new String[] { "NAME" },
				whereClause, values, null, null, null);

			int rows = cursor.getCount();
			cursor.close();
			if (rows > 0)
			{
				LogHelper.logInfo(tag, "add", "Name already exists!");
				return false;
			}

			// update the row
			ContentValues updateValues = new ContentValues();

			updateValues.put("NAME", savedPlace.getTitle());
			updateValues.put("COUNT", savedPlace.getCount());
			// The modified date is always set to now, whatever savedPlace holds; CREATED_DATE is
			// not changed.
			updateValues.put("MODIFIED_DATE", AppUtils.currentDateTimeString());

			String[] idValues = { String.valueOf(savedPlace.getId()) };

			whereClause = "ID = ?";

			int affectedRows = DatabaseHelper.writableDatabase.update("TASBIH_LIST", updateValues, whereClause, idValues);

			LogHelper.logInfo(tag, "updateRestore", savedPlace.getTitle() + " updated successfully : " + (affectedRows > 0 ? "true" : "false"));

			// False when no row has this ID, so nothing was updated.
			isUpdated = (affectedRows > 0);
		}
		catch (Exception exception)
		{
			LogHelper.logError(tag, "add", exception);
		}

		return isUpdated;
	}
}
