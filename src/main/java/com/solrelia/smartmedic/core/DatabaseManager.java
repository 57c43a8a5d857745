/*
 * Opens the app's SQLite file in its private files directory and closes cursors and connections,
 * ignoring any errors from close. Every method is static, and the class holds no connection state.
 */
package com.solrelia.smartmedic.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public final class DatabaseManager {

   private static final String DB_FILE_SUFFIX = "/smartmedic.db";

   public static SQLiteDatabase openDatabase(Context context) {
      String filesDir = context.getFilesDir().getAbsolutePath();
      // For a files directory of /data/user/0/app/files, this produces
      // /data/user/0/app/files/smartmedic.db.
      String dbFile = new StringBuilder(String.valueOf(filesDir)).append(DB_FILE_SUFFIX).toString();
      String dbPath = (new File(dbFile)).getAbsolutePath();

      // OPEN_READWRITE without CREATE_IF_NECESSARY means a missing file makes this throw instead
      // of creating an empty database.
      return SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
   }

   public static void closeCursor(Cursor cursor) {
      // Null is allowed for a cursor that was never opened. Close errors are swallowed so that
      // cleanup in a finally block cannot replace the original exception.
      if (cursor != null) {
         try {
            cursor.close();
         } catch (Exception e) {
         }
      }
   }

   public static void closeDatabase(SQLiteDatabase database) {
      // Uses the same null check and error handling as closeCursor.
      if (database != null) {
         try {
            database.close();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Just delegates to closeCursor, and releaseDatabase below likewise only calls closeDatabase.
    */
   public static void releaseCursor(Cursor cursor) {
      closeCursor(cursor);
   }
   public static void releaseDatabase(SQLiteDatabase database) {
      closeDatabase(database);
   }
}
