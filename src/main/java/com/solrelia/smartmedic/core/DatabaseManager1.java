/*
 * Opens a read-write SQLite database stored in the app's files directory, and provides close
 * helpers that accept null and swallow errors; the release methods just call the matching close
 * methods.
 */
package com.solrelia.smartmedic.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public final class DatabaseManager1 {
	private static final String DB_FILE_NAME = "/smartmedic1.db";

	/**
	 * The file name starts with a slash, so joining it to the files-directory path puts the file
	 * directly inside that directory. Opening with OPEN_READWRITE alone does not create the file,
	 * so it must already exist.
	 */
	public static SQLiteDatabase openDatabase(Context context) {
		String databasePath = context.getFilesDir().getAbsolutePath();

		File file = new File(databasePath + DB_FILE_NAME);
		return SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
			SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * A null cursor is ignored and any exception from close is swallowed, so cleanup code can call
	 * this without checks.
	 */
	public static void closeCursor(Cursor cursor) {
		try {
			if (cursor != null) {
				cursor.close();
			}
		}
		catch (Exception e) {}
	}

	public static void closeDatabase(SQLiteDatabase database) {
		try {
			if (database != null) {
				database.close();
			}
		}
		catch (Exception e) {}
	}

	public static void releaseCursor(Cursor cursor) {
		closeCursor(cursor);
	}

	public static void releaseDatabase(SQLiteDatabase database) {
		closeDatabase(database);
	}
}
