package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.reyun.tracking.common.ModuleType;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The records of one module: state 1 while being sent, 0 while pending. Taking the pending ones
 * marks them as being sent.
 */
final class TrackingDbManager extends SQLiteOpenHelper {
    private static final ConcurrentHashMap<ModuleType, TrackingDbManager> instances = new ConcurrentHashMap<>();

    private TrackingDbManager(Context context, ModuleType type) {
        super(context, "reyun_" + type.name().toLowerCase() + ".db", null, 1);
    }

    static synchronized TrackingDbManager getInstance(ModuleType type) {
        TrackingDbManager manager = instances.get(type);
        if (manager == null) {
            manager = new TrackingDbManager(TrackingCore.context, type);
            instances.put(type, manager);
        }
        return manager;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE records (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, data TEXT, state INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS records");
        onCreate(db);
    }

    synchronized long insert(String name, JSONObject data, int state) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("data", data.toString());
        values.put("state", state);
        return getWritableDatabase().insert("records", null, values);
    }

    synchronized RecordBatch pending() {
        RecordBatch batch = new RecordBatch();
        try (Cursor c = getReadableDatabase().query("records", new String[]{"id", "data"}, "state = ?",
                new String[]{"0"}, null, null, "id")) {
            while (c.moveToNext()) {
                try {
                    batch.records.add(new JSONObject(c.getString(1)));
                    batch.ids.add(c.getLong(0));
                } catch (JSONException e) {
                    Logger.error("TrackingIO", "bad record " + c.getLong(0));
                }
            }
        }
        mark(batch.ids, 1);
        return batch;
    }

    synchronized void markPending(List<Long> ids) {
        mark(ids, 0);
    }

    /** At a start: the records that a stop cut short while being sent are pending again. */
    synchronized void markSendingPending() {
        ContentValues values = new ContentValues();
        values.put("state", 0);
        getWritableDatabase().update("records", values, "state = ?", new String[]{"1"});
    }

    private void mark(List<Long> ids, int state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        for (Long id : ids) {
            getWritableDatabase().update("records", values, "id = ?", new String[]{id.toString()});
        }
    }

    synchronized void delete(List<Long> ids) {
        for (Long id : ids) {
            getWritableDatabase().delete("records", "id = ?", new String[]{id.toString()});
        }
    }

    synchronized void close(Context context) {
        close();
        instances.values().remove(this);
    }
}
