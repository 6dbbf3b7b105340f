package com.cylara.maj.view.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.cylara.mobiaudit.AppComponents;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * One SQLCipher database file per handle, opened and keyed with the password once in the
 * constructor and kept open for this helper's life.
 */
public class StorageDatabaseHelper extends SQLiteOpenHelper {
    private final SQLiteDatabase database;

    public StorageDatabaseHelper(Context context, String profileId, String password) {
        // Schema version 3; a file created at version 1 has no storageName column until onUpgrade
        // adds it, and one created before version 3 is keyed by itemKey alone until onUpgrade
        // rebuilds it.
        super(context, buildDatabaseName(profileId), null, 3);
        AppComponents.initialize(AppComponents.getContext());
        database = this.getWritableDatabase(password);
    }

    private static String buildDatabaseName(String profileId) {
        // Handle "42" gives the file "42StorageApi", and the handle "global" gives
        // "globalStorageApi".
        return profileId + "StorageApi";
    }

    public String getValue(String key, String namespace) {
        Cursor rows = database.rawQuery("SELECT itemValue FROM StorageApi WHERE itemKey=? AND storageName=?", new String[]{key, namespace});
        rows.moveToFirst();

        String value = "";
        if (rows.getCount() != 0) {
            value = rows.getString(rows.getColumnIndex("itemValue"));
        }
        rows.close();

        // A stored empty string and a missing row both come back as null.
        if ("".equals(value)) {
            return null;
        }
        return value;
    }

    public void clearAll() {
        database.execSQL("DELETE FROM StorageApi");
    }

    public void clearStorage(String namespace) {
        database.execSQL("DELETE FROM StorageApi WHERE storageName=?", new String[]{ namespace });
    }

    public void putValue(String key, String value, String namespace) {
        ContentValues row = new ContentValues();
        row.put("itemKey", key);
        row.put("itemValue", value);
        row.put("storageName", namespace);
        // itemKey and storageName together are the primary key, so REPLACE overwrites only the row
        // with the same key in the same namespace.
        database.insertWithOnConflict("StorageApi", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

  public String getValueByKey(String key) {
        Cursor rows = database.rawQuery("SELECT itemValue FROM StorageApi WHERE itemKey=?", new String[]{key});
        rows.moveToFirst();

        String value = "";
        if (rows.getCount() != 0) {
            value = rows.getString(rows.getColumnIndex("itemValue"));
        }
        rows.close();

        if ("".equals(value)) {
            return null;
        }
        return value;
    }

    public void removeValue(String key, String namespace) {
        database.execSQL("DELETE FROM StorageApi WHERE itemKey=? AND storageName=?", new String[]{ key, namespace });
    }

  public void removeKey(String key) {
    database.execSQL("DELETE FROM StorageApi WHERE itemKey=?", new String[]{ key });
  }

  public void putKeyValue(String key, String value) {
    ContentValues row = new ContentValues();
    row.put("itemKey", key);
    row.put("itemValue", value);
    // storageName is not set here, so these rows hold its default, the empty string.
    database.insertWithOnConflict("StorageApi", null, row, SQLiteDatabase.CONFLICT_REPLACE);
  }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns are untyped, and itemKey is unique within each namespace.
        db.execSQL("CREATE TABLE StorageApi(" +
                "  itemKey," +
                " itemValue," +
                " storageName DEFAULT ''," +
                " PRIMARY KEY(itemKey, storageName))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            // Takes version 1 to 2.
            db.execSQL("ALTER TABLE StorageApi ADD COLUMN storageName ");
        }
        if (oldVersion < 3) {
            // Takes version 2 to 3: the rows move to a table keyed by itemKey and storageName.
            db.execSQL("ALTER TABLE StorageApi RENAME TO StorageApiOld");
            onCreate(db);
            db.execSQL("INSERT INTO StorageApi SELECT itemKey, itemValue, IFNULL(storageName, '') FROM StorageApiOld");
            db.execSQL("DROP TABLE StorageApiOld");
        }
    }
}
