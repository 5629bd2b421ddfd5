// Stand-in for SQLCipher's SQLiteDatabase (its Android native library cannot load on this JVM):
// hands each call on to Android's own SQLite. It does NOT encrypt: the key is ignored.
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteQuery;

import net.sqlcipher.Cursor;

import java.io.File;

public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** Android's SQLite is built in: there is no library to load. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
    }

    public void close() {
        db.close();
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    /** Binds each argument by its type, as SQLCipher does, where Android's rawQuery takes text only. */
    public Cursor rawQuery(String sql, Object[] args) {
        return (Cursor) db.rawQueryWithFactory((database, driver, table, query) -> {
            for (int i = 0; args != null && i < args.length; i++) {
                bind(query, i + 1, args[i]);
            }
            return new QueryCursor(driver, table, query);
        }, sql, null, null);
    }

    private static void bind(SQLiteQuery query, int index, Object value) {
        if (value == null) {
            query.bindNull(index);
        } else if (value instanceof Double || value instanceof Float) {
            query.bindDouble(index, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            query.bindLong(index, ((Number) value).longValue());
        } else if (value instanceof Boolean) {
            query.bindLong(index, (Boolean) value ? 1 : 0);
        } else if (value instanceof byte[]) {
            query.bindBlob(index, (byte[]) value);
        } else {
            query.bindString(index, value.toString());
        }
    }

    private static class QueryCursor extends SQLiteCursor implements Cursor {
        QueryCursor(SQLiteCursorDriver driver, String table, SQLiteQuery query) {
            super(driver, table, query);
        }
    }
}
