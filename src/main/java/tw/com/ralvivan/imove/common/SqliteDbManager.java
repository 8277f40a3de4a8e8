/*
 * Wraps one process-wide SQLite database file on external storage. The constructor builds the file
 * path from a string resource and opens the file once. Each query or write first reopens the
 * static handle if close() has shut it. Writes return true unless SQLite throws an SQLException,
 * which is logged. query returns the raw Cursor, and the caller must close it.
 */
package tw.com.ralvivan.imove.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import tw.com.ralvivan.imove.R;

public class SqliteDbManager {

	/**
	 * Sits between the storage directory and the file name, so a directory of /sdcard gives
	 * /sdcard/imove/<name>.
	 */
	public static String DB_PATH = "/imove/"; // DB路徑
	public static String DB_NAME; // DB名稱
	public static final int DATABASE_VERSION = 1; // DB版本
	public static String DB_FILE_PATH = ""; // db SD卡路徑
	/**
	 * Static, so every instance shares one handle: only the first constructor opens it, and later
	 * ones just rewrite the path fields.
	 */
	private static SQLiteDatabase db;
	private static DatabaseHelper mOpenHelper;

	public SqliteDbManager(Context context) {
		DB_NAME = context.getString(R.string.sqlite_file_name);
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {

			DB_FILE_PATH = android.os.Environment.getExternalStorageDirectory() + DB_PATH + DB_NAME;

		} else {
			DB_FILE_PATH = "/mnt/emmc/" + DB_PATH + DB_NAME;
		}

		if (db == null) {
			// Flag 0 is OPEN_READWRITE without CREATE_IF_NECESSARY, so the file must already exist
			// or the constructor throws.
			db = SQLiteDatabase.openDatabase(DB_FILE_PATH, null, 0);
		}
	}

	/**
	 * The Cursor stays bound to the shared handle, so a later close() by any instance invalidates
	 * it.
	 */
	public Cursor query(String sql, String[] selectionArgs) {
		if (!db.isOpen()) {
			db = SQLiteDatabase.openDatabase(DB_FILE_PATH, null, 0);
		}
		return db.rawQuery(sql, selectionArgs);
	}
	
	public boolean insert(String sql) {
		if (!db.isOpen()) {
			db = SQLiteDatabase.openDatabase(DB_FILE_PATH, null, 0);
		}
		try {
			db.execSQL(sql);
			return true;
		} catch (SQLException e) {
			// Errors are logged, and false tells the caller that the write failed.
			Log.e("IFansDBManager","Insert error", e);
			return false;
		}
	}
	
	public boolean insert(String sql, Object[] bindArgs) {
		if (!db.isOpen()) {
			db = SQLiteDatabase.openDatabase(DB_FILE_PATH, null, 0);
		}
		try {
			db.execSQL(sql, bindArgs);
			return true;
		} catch (SQLException e) {
			Log.e("IFansDBManager","Insert error", e);
			return false;
		}
	}

	/**
	 * db.insert signals failure by returning -1, and that case also maps to false.
	 */
	public boolean insert(String tableName, ContentValues values) {
		if (!db.isOpen()) {
			db = SQLiteDatabase.openDatabase(DB_FILE_PATH, null, 0);
		}
		try {
			return db.insert(tableName, null, values) != -1;
		} catch (SQLException e) {
			Log.e("IFansDBManager","Insert error", e);
			return false;
		}
	}

	/**
	 * No bind arguments are passed, so any values must be written into whereClause; the result is
	 * true even when no row matched.
	 */
	public boolean delete(String tableName, String whereClause) {
		if (!db.isOpen()) {
			db = SQLiteDatabase.openDatabase(DB_FILE_PATH, null, 0);
		}
		try {
			db.delete(tableName, whereClause, null);
			return true;
		} catch (SQLException e) {
			Log.e("IFansDBManager","Delete error", e);
			return false;
		}
	}

	public boolean update(String sql) {
		if (!db.isOpen()) {
			db = SQLiteDatabase.openDatabase(DB_FILE_PATH, null, 0);
		}
		try {
			db.execSQL(sql);
			return true;
		} catch (SQLException e) {
			Log.e("IFansDBManager","Update error", e);
			return false;
		} 
	}

	public boolean update(String tableName, ContentValues values, String whereClause) {
		if (!db.isOpen()) {
			db = SQLiteDatabase.openDatabase(DB_FILE_PATH, null, 0);
		}
		try {
			db.update(tableName, values, whereClause, null);
			return true;
		} catch (SQLException e) {
			Log.e("IFansDBManager","Update error", e);
			return false;
		} 
	}
	
	/**
	 * Closes the handle for all instances; the next call on any of them reopens it.
	 */
	public void close(){
		db.close();
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {

		}

	}
}
