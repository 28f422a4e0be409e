package app.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;

import android.util.Log;

/**
 * Callers must call open() before any other method and close() afterwards. Each helper method
 * below uses the open database directly.
 */
public class DatabaseManager
{
	public DatabaseOpenHelper helper;

	public SQLiteDatabase database;

	public Context context;

	/**
	 * Column names of each table, indexed by table number
	 */
	public static final String[][] TABLE_COLUMNS={{"sr_no","t_id","coins","type","app_install_type","package_name","status"},{"sr_no","offer_id","use_date","expiry_days","url","video_file_name","image_file_name","event_uri"},{"sr_no","notification_id","app_id","header","body","image_url","image_local_path","uuid","timestamp","update_time","repeat_by","frequency","dates","hour","days"},{"sr_no","pkg","category"},{"_i"}};

	public DatabaseManager(Context context)
	{
		this.context=context;
	}

	/**
	 * Each call builds a new helper. getWritableDatabase may create or upgrade the schema on first
	 * use.
	 */
	public synchronized DatabaseManager open()
	{
		helper=new DatabaseOpenHelper(context);
		database=helper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		// Requires a prior open(), since helper is set only there.
		helper.close();
	}

	/**
	 * Update Row.
	 *
	 * @param tableName    The table name.
	 * @param columnsArray The array of columns to be updated.
	 * @param valueArray   The array of values to be updated corresponding to their column names.
	 * @param whereClause  The optional WHERE clause to apply when updating.
	 *                     Passing null will update all rows.
	 * @param whereArgs    You may include ?s in the "whereClause" argument, which will be replaced by
	 *                     the values from "whereArgs". The values will be bound as Strings.
	 * @return The number of rows affected.
	 */
	public int update(String tableName,String[] columnsArray,String[] valueArray,String whereClause,String[] whereArgs) throws Exception
	{
		ContentValues cv=new ContentValues();

		// Mismatched lengths throw before anything is written. All values are stored as strings.
		if (columnsArray.length!=valueArray.length)
		{
			throw new Exception("columns array length not equal to value array length");
		}

		for (int i=0; i<valueArray.length; i++)
		{
			cv.put(columnsArray[i],valueArray[i]);
		}

		return database.update(tableName,cv,whereClause,whereArgs);
	}

	/**
	 * Insert a new Row into a table.
	 *
	 * @param tableName   The table name.
	 * @param tableNumber The index of the table's columns.
	 * @return The row ID of the newly inserted row, or -1 if an error occurred.
	 */
	public synchronized long insert(String tableName,int tableNumber,String[] valueArray)
	{
		ContentValues cv=new ContentValues();

		// Values map by position to the table's columns after sr_no, the autoincrement key. For
		// table 1, values[0] is offer_id and values[5] is image_file_name. More values than the
		// remaining columns throws ArrayIndexOutOfBoundsException; fewer leave later columns at
		// their schema default.
		for (int i=0; i<valueArray.length; i++)
		{
			cv.put(this.TABLE_COLUMNS[tableNumber][i+1],valueArray[i]);    // i+1 to ignore ID column
		}

		return database.insert(tableName,null,cv);
	}

	/**
	 * Query the given table, returning a {@link Cursor} over the result set.
	 *
	 * @param tableName The table name.
	 * @param groupBy   A filter declaring how to group rows, formatted as an SQL
	 *                  GROUP BY clause (excluding the GROUP BY itself). Passing null
	 *                  will cause the rows to not be grouped.
	 * @param having    A filter declare which row groups to include in the cursor,
	 *                  if row grouping is being used, formatted as an SQL HAVING
	 *                  clause (excluding the HAVING itself). Passing null will cause
	 *                  all row groups to be included, and is required when row
	 *                  grouping is not being used.
	 * @param orderBy   How to order the rows, formatted as an SQL ORDER BY clause
	 *                  (excluding the ORDER BY itself). Passing null will use the
	 *                  default sort order, which may be unordered.
	 * @return A {@link Cursor} over all rows matching the query.
	 */
	public synchronized Cursor query(String tableName,int tableNumber,String selection,String[] selectionArgs,String groupBy,String having,String orderBy)
	{
		// Returns every column listed for tableNumber, so that entry must match the table's
		// schema. The caller closes the cursor.
		return database.query(tableName,TABLE_COLUMNS[tableNumber],selection,selectionArgs,groupBy,having,orderBy);
	}

	/**
	 * Query the given table, returning a {@link Cursor} over the result set.
	 *
	 * @param tableName The table name.
	 * @param selection A filter declaring which rows to return, formatted as an SQL
	 *                  WHERE clause (excluding the WHERE itself). Passing null will
	 *                  return all rows.
	 * @param orderBy   How to order the rows, formatted as an SQL ORDER BY clause
	 *                  (excluding the ORDER BY itself). Passing null will use the
	 *                  default sort order, which may be unordered.
	 * @return A {@link Cursor} over all rows matching the query, or null if the query failed.
	 */
	public synchronized Cursor queryColumns(String tableName,int tableNumber,String selection,String orderBy)
	{
		try
		{
			// Any failure is swallowed, and callers must handle a null cursor.
			return database.query(tableName,this.TABLE_COLUMNS[tableNumber],selection,null,null,null,orderBy);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Insert data into category table
	 */
	public synchronized void insertCategories(Map<String,String> map)
	{
		String str=null;
		StringBuilder subStrBuilder;
		StringBuilder builder=new StringBuilder();
		int limitCounter=0;

		// Rows are batched into multi-row insert statements. The counter starts at 0, so the first
		// batch holds 51 rows and later ones 50; for example, 120 entries run as 51, 50 and 19.
		for (String key : map.keySet())
		{
			subStrBuilder=new StringBuilder();
			subStrBuilder.append("(");
			// quotes are doubled so the values cannot break the statement
			subStrBuilder.append("'"+String.valueOf(key).replace("'","''")+"'");
			subStrBuilder.append(",");
			subStrBuilder.append("'"+String.valueOf(map.get(key)).replace("'","''")+"'");
			subStrBuilder.append(")");
			subStrBuilder.append(",");

			builder.append(subStrBuilder);
			if (limitCounter==50)
			{
				// Drops the trailing comma after the last row tuple.
				builder.deleteCharAt(builder.length()-1);
				Log.i("DatabaseManager", "Insert : "+builder.toString());
				str="insert into tbl_category (pkg,category) values "+builder.toString();
				database.execSQL(str);
				limitCounter=0;
				builder=new StringBuilder();
			}
			limitCounter++;
		}

		// Flushes the remaining rows; an empty map executes no statement.
		if (builder.length()>0)
		{
			builder.deleteCharAt(builder.length()-1);
			Log.i("DatabaseManager", "Insert : "+builder.toString());
			str="insert into tbl_category (pkg,category) values "+builder.toString();
			database.execSQL(str);
		}
	}

	/**
	 * Delete rows from a table
	 */
	public synchronized boolean delete(String tableName,String whereClause,String[] whereArgs)
	{
		// Returns true only if at least one row was removed.
		return (database.delete(tableName,whereClause,whereArgs)>0);
	}

	public static class DatabaseOpenHelper extends SQLiteOpenHelper
	{

		/**
		 * Raising this version triggers onUpgrade, which drops and recreates every table.
		 */
		private static final int DATABASE_VERSION=4;

		public DatabaseOpenHelper(Context context)
		{
			super(context,"tellalin_sdk",null,DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Column order here must match TABLE_COLUMNS, because insert maps values by position.
			db.execSQL("create table tbl_category (sr_no integer primary key autoincrement, pkg text, category text);");
			db.execSQL("create table tbl_offer (sr_no integer primary key autoincrement, offer_id text, use_date text, expiry_days text, url text,video_file_name text, image_file_name text, event_uri text default null);");
			db.execSQL("create table tbl_notification (sr_no integer primary key autoincrement, notification_id text, app_id text, header text, body text,image_url text, image_local_path text, uuid text, timestamp text, update_time text, repeat_by text, frequency text, dates text, hour text, days text);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion)
		{
			// Upgrading from any older version discards all stored offers, notifications and
			// categories.
			Log.w("DatabaseManager", "DataBase : Upgrading database from version "+oldVersion+" to "+newVersion+", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS tbl_transaction");
			db.execSQL("DROP TABLE IF EXISTS tbl_offer");
			db.execSQL("DROP TABLE IF EXISTS tbl_notification");
			db.execSQL("DROP TABLE IF EXISTS tbl_category");

			db.execSQL("create table tbl_category (sr_no integer primary key autoincrement, pkg text, category text);");
			db.execSQL("create table tbl_offer (sr_no integer primary key autoincrement, offer_id text, use_date text, expiry_days text, url text,video_file_name text, image_file_name text, event_uri text default null);");
			db.execSQL("create table tbl_notification (sr_no integer primary key autoincrement, notification_id text, app_id text, header text, body text,image_url text, image_local_path text, uuid text, timestamp text, update_time text, repeat_by text, frequency text, dates text, hour text, days text);");
		}
	}
}
