/*
 * Keeps one process-wide SQLite helper for a table of package entries and offers query, insert and
 * delete helpers on it. Every operation goes through getDatabase, which fetches the writable
 * database and stores it in the shared field that closeDatabase later closes. The SQL text comes
 * from Texts.get and Strings.text, so the table layout shows here only through column indexes 0 to
 * 4. getVList reads all rows into maps, and renewalVList walks such a list and deletes the rows
 * whose package the PackageManager no longer reports as installed.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.WellaVik.mVaccine.b2b2c.Texts;
import com.solrelia.smartmedic.VLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class DBManager extends SQLiteOpenHelper {

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static DBManager instance = null;
    private static String TAG = "";
    /**
     * Last handle returned by getWritableDatabase; closeDatabase closes this one.
     */
    private SQLiteDatabase database;

    private DBManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Calls getWritableDatabase on every use, which reopens the database after closeDatabase, so
     * callers need no separate open step.
     */
    private synchronized SQLiteDatabase getDatabase() {
        this.database = getWritableDatabase();
        return this.database;
    }

    /**
     * Only the first call builds the helper; later calls return it and ignore their context, name,
     * factory and version arguments. The method is synchronized on the class, and the inner block
     * locks the same monitor again.
     */
    public static synchronized DBManager getInstance(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        DBManager dBManager;
        synchronized (DBManager.class) {
            if (instance == null) {
                instance = new DBManager(context, name, factory, version);
            }
            dBManager = instance;
        }
        return dBManager;
    }

    /**
     * Scans all rows returned by the query and reports whether any row's column 2 equals
     * packageName. It returns false when the cursor is null or empty, or when reading throws.
     */
    public boolean checkVList(String packageName) {
        Cursor cu = getDatabase().rawQuery(Texts.get(""), null);
        if (cu != null && cu.getCount() != 0) {
            cu.moveToFirst();
            try {
                boolean bReturn;
                do {
                    // Returning here still runs the finally block, so the cursor is closed on a
                    // match.
                    if (packageName.equals(cu.getString(2)) || cu.getString(2).equals(packageName)) {
                        return true;
                    }
                    bReturn = cu.moveToNext();
                } while (bReturn);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cu != null && !cu.isClosed()) {
                    cu.close();
                }
            }
        }
        return false;
    }

    /**
     * Does nothing if no database has been opened yet; after closing, the next getDatabase call
     * reopens it.
     */
    public synchronized void closeDatabase() {
        if (this.database != null) {
            this.database.close();
        }
    }

    public void deleteVList() {
        getDatabase().execSQL(Texts.get(""));
    }

    /**
     * Builds the delete statement by placing packageName between two SQL fragments, so the package
     * name becomes part of the SQL text itself.
     */
    public void deleteVList(String packageName) {
        getDatabase().execSQL(new StringBuilder().insert(0, Strings.text("")).append(packageName).append(Texts.get("")).toString());
    }

    /**
     * Closes the database right after running the statement, which the other methods do not do.
     */
    public void execSQL(String sql) {
        getDatabase().execSQL(sql);
        closeDatabase();
    }

    /**
     * Returns one map per row, with columns 0 to 4 stored under five keys. The list is empty when
     * the query gives no rows, and rows read before an exception stay in it.
     */
    public ArrayList getVList() {
        VLog.print(TAG, Strings.text(""));
        ArrayList<Map<String, String>> vList = new ArrayList();
        Cursor cu = getDatabase().rawQuery(Texts.get(""), null);
        if (cu != null && cu.getCount() != 0) {
            cu.moveToFirst();
            try {
                do {
                    Map<String, String> map = new HashMap();
                    map.put(Strings.text(""), cu.getString(0));
                    map.put(Texts.get(""), cu.getString(1));
                    map.put(Strings.text(""), cu.getString(2));
                    map.put(Texts.get(""), cu.getString(3));
                    map.put(Strings.text(""), cu.getString(4));
                    VLog.print(TAG, new StringBuilder().insert(0, Texts.get("")).append(cu.getString(2)).append(Strings.text("")).append(cu.getString(3)).toString());
                    vList.add(map);
                } while (cu.moveToNext());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cu != null && !cu.isClosed()) {
                    cu.close();
                }
            }
        }
        VLog.print(TAG, new StringBuilder().insert(0, Texts.get("")).append(vList.size()).toString());
        return vList;
    }

    /**
     * Inserts a row built by concatenating packageName, polish, a version derived from color, and
     * type between SQL fragments.
     */
    public void insertVList(String packageName, String polish, String color, String type) {
        VLog.print(TAG, new StringBuilder().insert(0, Strings.text("")).append(polish).append(Texts.get("")).append(color).toString());
        SQLiteDatabase db = getDatabase();
        String versionNo = color;
        // When color contains the marker text, a substring is removed from it to form versionNo;
        // otherwise color is stored as given.
        if (color.contains(Strings.text(""))) {
            versionNo = color.replace(Texts.get(""), "");
        }
        db.execSQL(new StringBuilder().insert(0, Strings.text("")).append(packageName).append(Texts.get("")).append(polish).append(Strings.text("")).append(versionNo).append(Texts.get("")).append(type).append(Strings.text("")).toString());
    }

    /**
     * Runs only when the database file is first created, executing the table creation statement.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Strings.text(""));
    }

    /**
     * Does nothing, so a higher version number keeps the existing table and rows as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Deletes the entries whose package is no longer installed; returns the given list unchanged.
    public ArrayList renewalVList(PackageManager pm, ArrayList vList) {
        VLog.print(TAG, Strings.text(""));
        Map<String, String> map = new HashMap();
        int i = 0;
        while (true) {
            if (i < vList.size()) {
                map = (Map) vList.get(i);
                // Expects each element to be a map of the shape getVList produces.
                String packageName = (String) map.get(Texts.get(""));
                VLog.print(TAG, new StringBuilder().insert(0, Strings.text("")).append(packageName).toString());
                boolean find = false;
                try {
                    // getPackageInfo throws PackageManager.NameNotFoundException for a package
                    // that is not installed. That exception and a null result both end in the
                    // catch block, which deletes the row.
                    if (pm.getPackageInfo(packageName, 0) != null) {
                        find = true;
                    }
                    if (!find) {
                        throw new Exception();
                    }
                } catch (Exception e) {
                    deleteVList((String) map.get(Texts.get("")));
                }
                // Deletion only touches the database, so the loop index still advances over every
                // list element.
                i++;
            } else {
                return vList;
            }
        }
    }
}
