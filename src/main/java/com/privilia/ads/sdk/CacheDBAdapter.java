/*
 * Keeps a SQLite table that maps each URL to a local file name, a stored date and a last-access
 * time. open() must run before update(), query() or clean(), because db is only set there. query()
 * reads a row and also rewrites its last_accessed to the current time, and update() uses query()
 * to choose between update and insert. clean() runs at most once a day per process, because
 * lastCleanTime is static. It deletes the file and then the row for entries whose date is over a
 * day old and that were not touched in the last hour.
 */
package com.privilia.ads.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

final class CacheDBAdapter {
  private static final String DATABASE_NAME = "privilia_sdk_cache.db";
  private static final String DATABASE_TABLE = "cache";
  private static final int DATABASE_VERSION = 1;
  /**
   * These give 3,600,000 ms and 86,400,000 ms, the two age thresholds in clean()'s filter.
   */
  private static final long millisOfHour = 1000 * 60 * 60;
  private static final long millisOfDay = 24 * millisOfHour;
  private static final String URL = "url";
  private static final String DATE = "date";
  private static final String LAST_ACCESSED = "last_accessed";
  private static final String FILENAME = "filename";
  private static final String[] columns = new String[] { URL, DATE, LAST_ACCESSED, FILENAME };

  /**
   * url is the primary key, so each URL has at most one row; date and last_accessed hold the
   * millisecond longs from Result, which is what clean()'s arithmetic compares against.
   */
  private static final String DATABASE_CREATE =
      "CREATE TABLE " + DATABASE_TABLE + "( " + URL + " TEXT PRIMARY KEY, " + DATE + " DATETIME, "
          + LAST_ACCESSED + " DATETIME, " + FILENAME + " TEXT);";

  private DbHelper dbHelper;

  private SQLiteDatabase db;

  CacheDBAdapter(Context context) {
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
     * Any version change drops and recreates the table, discarding every row.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
      onCreate(db);
    }
  }

  /**
   * Returns this so construction and opening can be chained; calling other methods before this
   * finds db null.
   */
  synchronized CacheDBAdapter open() {
    db = dbHelper.getWritableDatabase();
    return this;
  }

  synchronized void close() {
    db.close();
  }

  synchronized void update(Result result) {
    ContentValues values = new ContentValues();
    values.put(URL, result.url);
    values.put(DATE, result.date);
    values.put(LAST_ACCESSED, result.lastAccessed);
    values.put(FILENAME, result.filename);
    // The existence check goes through query(), which stamps last_accessed with the current time;
    // the update below then writes the value just put over it.
    if (query(result.url) != null) {
      db.update(DATABASE_TABLE, values, URL + "=?", new String[] { result.url });
    } else {
      db.insert(DATABASE_TABLE, null, values);
    }
  }

  /**
   * Returns null when no row matches; on a hit the returned lastAccessed is the current time, not
   * the stored value.
   */
  synchronized Result query(String url) {
    Cursor c = db.query(DATABASE_TABLE, columns, URL + "=?", new String[] { url }, null, null, null);
    if (c != null && c.moveToFirst()) {
      Result result = new Result();
      result.url = url;
      result.date = c.getLong(c.getColumnIndex(DATE));
      result.lastAccessed = System.currentTimeMillis();
      result.filename = c.getString(c.getColumnIndex(FILENAME));
      c.close();
      // Record the access time directly; calling update() here would query again
      ContentValues values = new ContentValues();
      values.put(URL, result.url);
      values.put(DATE, result.date);
      values.put(LAST_ACCESSED, result.lastAccessed);
      values.put(FILENAME, result.filename);
      db.update(DATABASE_TABLE, values, URL + "=?", new String[] { result.url });
      return result;
    }
    if (c != null) c.close();
    return null;
  }

  /**
   * Static, so every adapter in the process shares it; starting at zero lets the first clean()
   * call run.
   */
  private static long lastCleanTime = 0;

  synchronized void clean() {
    // Any call within 24 hours of the last pass returns without querying.
    if (lastCleanTime + millisOfDay > System.currentTimeMillis()) return;
    lastCleanTime = System.currentTimeMillis();
    // Example: with now = T, a row dated two days ago but accessed 30 minutes ago fails the second
    // test (T - 1,800,000 + 3,600,000 > T) and is kept.
    Cursor c = db.query(DATABASE_TABLE, columns,
        DATE + " + " + millisOfDay + " < " + lastCleanTime + " AND " + LAST_ACCESSED + " + "
            + millisOfHour + " < " + lastCleanTime,
        null, null, null, null);
    if (c != null && c.moveToFirst()) {
      do {
        String url = c.getString(c.getColumnIndex(URL));
        String filename = c.getString(c.getColumnIndex(FILENAME));
        File file = new File(filename);
        // The row is removed only after its file is deleted, so a row whose file is missing or
        // cannot be deleted remains.
        if (file.exists() && file.delete()) delete(url);
      } while (c.moveToNext());
    }
    if (c != null) c.close();
  }

  /**
   * Only clean() calls this, once per file it has deleted.
   */
  private synchronized void delete(String url) {
    db.delete(DATABASE_TABLE, URL + "=?", new String[] { url });
  }

  static class Result {
    String url;
    long date;
    long lastAccessed;
    String filename;
  }
}
