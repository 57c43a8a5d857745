/*
 * Caches key/value configuration rows in a Properties object shared by all instances, reading them
 * from the database opened by DatabaseManager1. loadProperties rebuilds the whole cache from the
 * table, while saveProperty writes one value to the table and then copies it into the cache.
 */
package com.solrelia.smartmedic.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalleria.mvaccine.crypto.a;
import com.dalleria.mvaccine.crypto.p;

import java.util.Properties;

public final class ConfigDao {
   /**
    * Because this field is static, every ConfigDao sees the same settings; it stays empty until
    * loadProperties runs.
    */
   public static Properties properties = new Properties();

   public Properties loadProperties(Context context) {
      // Clearing first drops keys that are no longer in the table.
      properties.clear();

      String query = p.anyValidIdentifierName("");
      SQLiteDatabase database = null;
      Cursor cursor = null;

      try {
         database = DatabaseManager1.openDatabase(context);
         cursor = database.rawQuery(query, (String[])null);

         while (cursor.moveToNext()) {
            String key = cursor.getString(cursor.getColumnIndex(p.anyValidIdentifierName("")));
            String val = cursor.getString(cursor.getColumnIndex(a.anyValidIdentifierName("")));
            // Properties cannot hold null values, so a NULL column becomes an empty string.
            properties.setProperty(key, val != null?val:"");
         }

      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      } finally {
         DatabaseManager1.releaseCursor(cursor);
         DatabaseManager1.releaseDatabase(database);
      }

      return properties;
   }

   public void saveProperty(Context context, String key, String val) {
      SQLiteDatabase database = null;

      try {
          String query = a.anyValidIdentifierName("");
          database = DatabaseManager1.openDatabase(context);
          // The value comes before the key, matching the statement's placeholder order.
          Object[] args = new Object[]{val, key};
          database.execSQL(query, args);
          // The cache is updated only after execSQL returns, so a failed write leaves it
          // unchanged.
          properties.setProperty(key, val);
      } catch (Exception e) {
          e.printStackTrace();
          throw e;
      } finally {
          DatabaseManager1.releaseDatabase(database);
      }
   }
}
