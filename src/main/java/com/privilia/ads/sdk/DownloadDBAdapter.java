/*
 * Keeps a SQLite table that maps each URL to a numeric id, a package name and an integer version.
 * open() must run before update(), query() or delete(), because db is null until then. update()
 * calls query() to decide between updating the existing row and inserting a new one. Unlike the
 * cache adapter, query() here only reads. Every public method is synchronized on the adapter, so
 * these check-then-write steps do not interleave.
 */
package com.privilia.ads.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DownloadDBAdapter {
  private static final String DATABASE_NAME = "privilia_sdk_download.db";
  private static final String DATABASE_TABLE = "download";
  private static final int DATABASE_VERSION = 1;
  private static final String URL = "url";
  private static final String ID = "id";
  private static final String PACKAGE = "package";
  private static final String VERSION = "version";
  private static final String[] columns = new String[] { URL, ID, PACKAGE, VERSION };

  /**
   * url as primary key keeps one row per URL, which the update-or-insert in update() relies on.
   */
  private static final String DATABASE_CREATE =
      "CREATE TABLE " + DATABASE_TABLE + "( " + URL + " TEXT PRIMARY KEY, " + ID + " BIGINT, "
          + PACKAGE + " TEXT, " + VERSION + " INTEGER);";

  private DbHelper dbHelper;

  private SQLiteDatabase db;

  DownloadDBAdapter(Context context) {
    dbHelper = new DbHelper(context);
  }

  static class DbHelper extends SQLiteOpenHelper {
    DbHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
      db.execSQL(DATABASE_CREATE);
    }

    /**
     * Any version change drops the table, losing every stored row.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
      onCreate(db);
    }
  }

  synchronized DownloadDBAdapter open() {
    db = dbHelper.getWritableDatabase();
    return this;
  }

  synchronized void close() {
    db.close();
  }

  /**
   * Calling this twice with the same url leaves one row holding the second call's values.
   */
  synchronized void update(String url, long id, String packageName, int version) {
    ContentValues values = new ContentValues();
    values.put(URL, url);
    values.put(ID, id);
    values.put(PACKAGE, packageName);
    values.put(VERSION, version);
    if (query(url) != null) {
      db.update(DATABASE_TABLE, values, URL + "=?", new String[] { url });
    } else {
      db.insert(DATABASE_TABLE, null, values);
    }
  }

  synchronized Result query(String url) {
    Cursor c =
        db.query(DATABASE_TABLE, columns, URL + "=?", new String[] { url }, null, null, null);
    // The cursor is closed on both the hit and miss paths; a miss returns null.
    if (c != null && c.moveToFirst()) {
      Result result = new Result();
      result.url = url;
      result.id = c.getLong(c.getColumnIndex(ID));
      result.packageName = c.getString(c.getColumnIndex(PACKAGE));
      result.version = c.getInt(c.getColumnIndex(VERSION));
      c.close();
      return result;
    }
    if (c != null) c.close();
    return null;
  }

  /**
   * Deleting a url with no row changes nothing.
   */
  synchronized void delete(String url) {
    db.delete(DATABASE_TABLE, URL + "=?", new String[] { url });
  }

  static class Result {
    String url;
    long id;
    String packageName;
    int version;
  }
}
