/*
 * Reads and writes database rows through parameterized SQL, with one statement per method. Each
 * method opens its own connection through DatabaseManager2 and binds the caller's values as
 * arguments. In finally it releases the cursor and then closes the connection, so no handle
 * outlives a call. Query results come back as HashMaps of string column values: one map, or null,
 * for the lookups by docId, and a list for the scans. Failures are printed and then rethrown
 * unchanged to the caller.
 */
package com.solrelia.smartmedic.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalleria.mvaccine.crypto.C;
import com.dalleria.mvaccine.crypto.J;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields, so one instance can be shared, and calls do not affect each other through the
 * object.
 */
public final class AppDao {

   /**
    * Binds twenty values read from insertData, alternating between keys from C and J. A key
    * missing from the map yields null, which is bound as SQL NULL rather than causing a failure.
    */
   public void insert(Context context, Map insertData) {
      SQLiteDatabase database = null;

      try {
         database = DatabaseManager2.openDatabase(context);
         // The array order must match the statement's placeholder order, so reordering these
         // entries would put values into the wrong columns.
         Object[] args = new Object[]{insertData.get(C.anyValidIdentifierName("")), insertData.get(J.anyValidIdentifierName("")), insertData.get(C.anyValidIdentifierName("")), insertData.get(J.anyValidIdentifierName("")), insertData.get(C.anyValidIdentifierName("")), insertData.get(J.anyValidIdentifierName("")), insertData.get(C.anyValidIdentifierName("")), insertData.get(J.anyValidIdentifierName("")), insertData.get(C.anyValidIdentifierName("")), insertData.get(J.anyValidIdentifierName("")), insertData.get(C.anyValidIdentifierName("")), insertData.get(J.anyValidIdentifierName("")), insertData.get(C.anyValidIdentifierName("")), insertData.get(J.anyValidIdentifierName("")), insertData.get(C.anyValidIdentifierName("")), insertData.get(J.anyValidIdentifierName("")), insertData.get(C.anyValidIdentifierName("")), insertData.get(J.anyValidIdentifierName("")), insertData.get(C.anyValidIdentifierName("")), insertData.get(J.anyValidIdentifierName(""))};
         database.execSQL(J.anyValidIdentifierName(""), args);
      } catch (Exception e) {
         // Printing and then rethrowing lets the caller see the failure, while the finally block
         // still closes the connection.
         e.printStackTrace();
         throw e;
      } finally {
         // If openDatabase threw, database is still null here, so closeDatabase receives null in
         // that case.
         DatabaseManager2.closeDatabase(database);
      }

   }

   /**
    * Runs two statements on one connection, both bound to the same backupYN. They are not wrapped
    * in a transaction, so if the second fails the first stays applied and the exception reaches
    * the caller.
    */
   public void execute(Context context, String backupYN) {
      SQLiteDatabase database = null;

      try {
         database = DatabaseManager2.openDatabase(context);
         database.execSQL(C.anyValidIdentifierName(""), new Object[]{backupYN});
         database.execSQL(J.anyValidIdentifierName(""), new Object[]{backupYN});
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      } finally {
         DatabaseManager2.closeDatabase(database);
      }

   }

   public void execute(Context context, String backupYN, String delYN, String id) {
      SQLiteDatabase database = null;

      try {
         database = DatabaseManager2.openDatabase(context);
         // The three arguments are bound positionally as backupYN, delYN and id, so the
         // statement's placeholders must follow that order.
         database.execSQL(J.anyValidIdentifierName(""), new Object[]{backupYN, delYN, id});
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      } finally {
         DatabaseManager2.closeDatabase(database);
      }

   }

   /**
    * Builds a two-entry map from the first row matching docId and ignores any further matches. It
    * returns null when nothing matches, so callers must check for null.
    */
   public Map queryFirst(Context context, String docId) {
      SQLiteDatabase database = null;
      Cursor cursor = null;
      Map map = null;

      try {
         database = DatabaseManager2.openDatabase(context);
         cursor = database.rawQuery(C.anyValidIdentifierName(""), new String[]{docId});
         // On a fresh cursor, moveToNext moves to the first row; false means the result is empty,
         // so map stays null.
         if (cursor.moveToNext()) {
            map = new HashMap();
            // Values are looked up by column name, and getString returns null for a SQL NULL
            // column; that null is stored under the key.
            map.put(J.anyValidIdentifierName(""), cursor.getString(cursor.getColumnIndex(C.anyValidIdentifierName(""))));
            map.put(J.anyValidIdentifierName(""), cursor.getString(cursor.getColumnIndex(C.anyValidIdentifierName(""))));
         }
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      } finally {
         DatabaseManager2.releaseCursor(cursor);
         DatabaseManager2.closeDatabase(database);
      }

      return map;
   }

   /**
    * Works like queryFirst but copies seven columns, and it also returns null when docId matches
    * no row.
    */
   public Map queryRow(Context context, String docId) {
      SQLiteDatabase database = null;
      Cursor cursor = null;
      Map mapi = null;

      try {
         database = DatabaseManager2.openDatabase(context);
         cursor = database.rawQuery(C.anyValidIdentifierName(""), new String[]{docId});
         if (cursor.moveToNext()) {
            mapi = new HashMap();
            mapi.put(J.anyValidIdentifierName(""), cursor.getString(cursor.getColumnIndex(C.anyValidIdentifierName(""))));
            mapi.put(J.anyValidIdentifierName(""), cursor.getString(cursor.getColumnIndex(C.anyValidIdentifierName(""))));
            mapi.put(J.anyValidIdentifierName(""), cursor.getString(cursor.getColumnIndex(C.anyValidIdentifierName(""))));
            mapi.put(J.anyValidIdentifierName(""), cursor.getString(cursor.getColumnIndex(C.anyValidIdentifierName(""))));
            mapi.put(J.anyValidIdentifierName(""), cursor.getString(cursor.getColumnIndex(C.anyValidIdentifierName(""))));
            mapi.put(J.anyValidIdentifierName(""), cursor.getString(cursor.getColumnIndex(C.anyValidIdentifierName(""))));
            mapi.put(J.anyValidIdentifierName(""), cursor.getString(cursor.getColumnIndex(C.anyValidIdentifierName(""))));
         }
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      } finally {
         DatabaseManager2.releaseCursor(cursor);
         DatabaseManager2.closeDatabase(database);
      }

      return mapi;
   }

   /**
    * Binds yyyyMMdd as the only parameter and adds one three-entry map per row. The list exists
    * before the query runs, so no match gives an empty list, never null.
    */
   public List queryList(Context context, String yyyyMMdd) {
      List resultSet = new ArrayList();
      SQLiteDatabase database = null;
      Cursor cursor = null;

      try {
         database = DatabaseManager2.openDatabase(context);
         cursor = database.rawQuery(J.anyValidIdentifierName(""), new String[]{yyyyMMdd});

         while (cursor.moveToNext()) {
            // A new map per row matters here: reusing one map would make every list element the
            // same object holding the last row.
            Map map = new HashMap();
            map.put(C.anyValidIdentifierName(""), cursor.getString(cursor.getColumnIndex(J.anyValidIdentifierName(""))));
            map.put(C.anyValidIdentifierName(""), cursor.getString(cursor.getColumnIndex(J.anyValidIdentifierName(""))));
            map.put(C.anyValidIdentifierName(""), cursor.getString(cursor.getColumnIndex(J.anyValidIdentifierName(""))));
            resultSet.add(map);
         }
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      } finally {
         DatabaseManager2.releaseCursor(cursor);
         DatabaseManager2.closeDatabase(database);
      }

      return resultSet;
   }

   /**
    * Runs its query without bound arguments and returns each row as a four-entry map, or an empty
    * list when there are no rows.
    */
   public List queryAll(Context context, String userCode) {
      List resultSet = new ArrayList();
      SQLiteDatabase database = null;
      Cursor cursor = null;

      try {
         database = DatabaseManager2.openDatabase(context);
         // A null selectionArgs array is accepted by rawQuery when the statement has no
         // placeholders.
         cursor = database.rawQuery(C.anyValidIdentifierName(""), (String[])null);

         while (cursor.moveToNext()) {
            Map map = new HashMap();
            map.put(J.anyValidIdentifierName(""), cursor.getString(cursor.getColumnIndex(C.anyValidIdentifierName(""))));
            map.put(J.anyValidIdentifierName(""), cursor.getString(cursor.getColumnIndex(C.anyValidIdentifierName(""))));
            map.put(J.anyValidIdentifierName(""), cursor.getString(cursor.getColumnIndex(C.anyValidIdentifierName(""))));
            map.put(J.anyValidIdentifierName(""), cursor.getString(cursor.getColumnIndex(C.anyValidIdentifierName(""))));
            resultSet.add(map);
         }
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      } finally {
         DatabaseManager2.releaseCursor(cursor);
         DatabaseManager2.closeDatabase(database);
      }

      return resultSet;
   }
}
