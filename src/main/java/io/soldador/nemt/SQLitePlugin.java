/*
 * Wraps encrypted SQLite databases opened through SQLCipher, keeping one handle per name in a
 * shared map and running SQL with JSON parameters. init must run first, because it loads the
 * native libraries and sets the context and key that open reads. Each execute call opens the named
 * database if needed and classifies the SQL by its first word. It then runs either a compiled
 * update, delete or insert statement or a raw query, and returns the result as a JSON array.
 * executeAsync runs the same path on a new thread and hands the array to a Back callback.
 */
package io.soldador.nemt;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SQLitePlugin {

    /**
     * Skips leading whitespace and semicolons and captures the first token, so "  ;select * from
     * t" captures "select"; a string made only of whitespace and semicolons does not match at all.
     */
    private static final Pattern FIRST_WORD = Pattern.compile("^[\\s;]*([^\\s;]+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern WHERE_CLAUSE = Pattern.compile("\\s+WHERE\\s+(.+)$", Pattern.CASE_INSENSITIVE);

    private static final Pattern UPDATE_TABLE_NAME = Pattern.compile("^\\s*UPDATE\\s+(\\S+)", Pattern.CASE_INSENSITIVE);

    private static final Pattern DELETE_TABLE_NAME = Pattern.compile("^\\s*DELETE\\s+FROM\\s+(\\S+)", Pattern.CASE_INSENSITIVE);

    /**
     * Constant names are lower case so getQueryType can map a lowercased first word straight
     * through valueOf; none marks SQL with no first word and other marks a first word that names
     * no constant.
     */
    enum QueryType {
        update,
        insert,
        delete,
        select,
        begin,
        commit,
        rollback,
        other,
        none
    }

    /**
     * Holds one open handle per database name. Worker threads from executeAsync read and write it
     * at the same time as callers.
     */
    static Map<String, SQLiteDatabase> map = new ConcurrentHashMap<String, SQLiteDatabase>();
    static Context context;
    static String key;

    /**
     * Must run before open, execute or delete, since those read the context and key set here.
     */
    public static void init(Context ctx) {
        key = "DATABASE_KEY_PLACEHOLDER";
        SQLiteDatabase.loadLibs(ctx);
        context = ctx;
    }

    /**
     * Synchronized so that two threads asking for the same name at once share one handle rather
     * than each creating one; later calls return the cached handle until close or delete removes
     * it.
     */
    public static synchronized SQLiteDatabase open(String name) {
        SQLiteDatabase op = map.get(name);
        if (op != null)
            return op;
        // The file lives in the app's database directory under the given name and is created if
        // absent; the null argument means no cursor factory.
        op = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), key, null);
        map.put(name, op);
        return op;
    }

    /**
     * Removes the handle from the map before closing it, so the next open with this name creates a
     * fresh handle; an unknown name does nothing.
     */
    public static void close(String name) {
        SQLiteDatabase op = map.get(name);
        if (op != null) {
            map.remove(name);
            op.close();
        }
    }

    public static void delete(String name) {
        SQLiteDatabase op = map.get(name);
        if (op != null) {
            map.remove(name);
            op.close();
        }
        // The file is deleted whether or not a handle was open.
        File f = context.getDatabasePath(name);
        context.deleteDatabase(f.getAbsolutePath());
    }

    /**
     * Copies the JSON array into an Object array and delegates to the Object[] overload; a null or
     * empty array becomes null, so the statement binds nothing.
     */
    public static JSONArray execute(String name, String sql, JSONArray params) {
        Object[] tmpargs = null;
        if (params != null && params.length() > 0) {
            try {
                final Object[] args = new Object[params.length()];
                for (int i = 0; i < params.length(); i++) {
                    // A JSON null becomes an empty string here, so it reaches the statement as ''
                    // rather than as SQL NULL.
                    if (params.isNull(i))
                        args[i] = "";
                    else
                        args[i] = params.get(i);
                }
                tmpargs = args;
            } catch (JSONException ex) {
            }
        }
        return execute(name, sql, tmpargs);
    }

    /**
     * Starts a new thread for each call. The callback runs on that worker thread, not the caller's
     * thread, and may receive null, also when the statement fails.
     */
    public static void executeAsync(String name, String sql, JSONArray params, Back back) {
        new SQLiteThread(name, sql, params, back).start();
    }

    private static class SQLiteThread extends Thread {
        private final String name;
        private final String sql;
        private final JSONArray args;
        private final Back back;

        public SQLiteThread(String name, String sql, JSONArray args, Back back) {
            this.name = name;
            this.sql = sql;
            this.args = args;
            this.back = back;
        }

        @Override
        public void run() {
            // Starts as null so that a RuntimeException thrown by execute still ends in a
            // callback, with null.
            JSONArray array = null;
            try {
                array = SQLitePlugin.execute(name, sql, args);
            } catch (RuntimeException e) {
            }
            back.call(array);
        }
    }

    /**
     * Receives the result of executeAsync: the array execute returns, or null.
     */
    public interface Back {
        public void call(JSONArray array);
    }

    /**
     * Opens or reuses the handle before classifying, so even SQL classed as none leaves the
     * database open in the map; none returns null, SQL errors propagate as exceptions and JSON
     * errors end in null.
     */
    public static JSONArray execute(String name, String sql, Object[] params) {
        SQLiteDatabase db = open(name);
        QueryType queryType = getQueryType(sql);
        if (queryType == QueryType.none)
            return null;

        // Update and delete return one object holding the changed row count, for example
        // [{"rowsAffected":3}] when three rows match.
        if (queryType == QueryType.update || queryType == QueryType.delete) {
            SQLiteStatement myStatement = db.compileStatement(sql);
            int rowsAffected;
            try {
                bindArgsToStatement(myStatement, params);
                rowsAffected = myStatement.executeUpdateDelete();
            } finally {
                myStatement.close();
            }
            try {
                JSONObject rowRes = new JSONObject();
                rowRes.put("rowsAffected", rowsAffected);
                JSONArray res = new JSONArray();
                res.put(rowRes);
                return res;
            } catch (JSONException e) {
                Log.w("NEMTDEBUG", "sqlite executeUpdateDelete error:" + e.getMessage());
                return null;
            }
        } else if (queryType == QueryType.insert) {
            SQLiteStatement myStatement = db.compileStatement(sql);
            long insertId;
            try {
                bindArgsToStatement(myStatement, params);
                insertId = myStatement.executeInsert();
            } finally {
                myStatement.close();
            }

            try {
                JSONObject rowRes = new JSONObject();

                // A -1 from executeInsert is treated as no row inserted and reported as
                // rowsAffected 0 with no insertId; any other value gives
                // [{"rowsAffected":1,"insertId":id}].
                if (insertId != -1)
                {
                    rowRes.put("rowsAffected", 1);
                    rowRes.put("insertId", insertId);
                }
                else
                    rowRes.put("rowsAffected", 0);

                JSONArray res = new JSONArray();
                res.put(rowRes);
                return res;
            } catch (JSONException e) {
                Log.w("NEMTDEBUG", "sqlite executeInsert error:" + e.getMessage());
                return null;
            }
        } else {
            return executeQuery(db, sql, params);
        }
    }

    /**
     * Turns every cursor row into a JSON object keyed by column name, in cursor order; returns an
     * empty array when there are no rows and null when the cursor is null or a value cannot be
     * put.
     */
    private static JSONArray executeQuery(SQLiteDatabase db, String sql, Object[] params) {
        if (db == null || sql == null) {
            return null;
        }
        Cursor cur = db.rawQuery(sql, params);
        if (cur == null) {
            Log.w("NEMTDEBUG", "sqlite rawQuery error: Cursor is null");
            return null;
        }

        JSONArray results = new JSONArray();

        // moveToFirst on an empty cursor leaves it after the last row, which is how the empty case
        // is caught before the do-while reads a row.
        cur.moveToFirst();
        if (cur.isAfterLast()) {
            cur.close();
            return results;
        }

        do {
            // A new object per row; if two columns share a name, put replaces the earlier value,
            // so only the last one survives.
            JSONObject row = new JSONObject();
            int colCount = cur.getColumnCount();

            for (int i = 0; i < colCount; i++) {
                String colName = cur.getColumnName(i);
                int colType = cur.getType(i);
                switch (colType) {
                    case Cursor.FIELD_TYPE_NULL:
                        try {
                            row.put(colName, JSONObject.NULL);
                        } catch (JSONException e) {
                            Log.w("NEMTDEBUG", "sqlite executeQuery json error:" + e.getMessage());
                            cur.close();
                            return null;
                        }
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        try {
                            // Integers are read as long so 64-bit values keep their full range.
                            row.put(colName, cur.getLong(i));
                        } catch (JSONException e) {
                            Log.w("NEMTDEBUG", "sqlite executeQuery json error:" + e.getMessage());
                            cur.close();
                            return null;
                        }
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        try {
                            row.put(colName, cur.getDouble(i));
                        } catch (JSONException e) {
                            Log.w("NEMTDEBUG", "sqlite executeQuery json error:" + e.getMessage());
                            cur.close();
                            return null;
                        }
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        try {
                            row.put(colName, cur.getBlob(i));
                        } catch (JSONException e) {
                            Log.w("NEMTDEBUG", "sqlite executeQuery json error:" + e.getMessage());
                            cur.close();
                            return null;
                        }
                        break;
                    // Strings and any unrecognized column type are read as text.
                    case Cursor.FIELD_TYPE_STRING:
                    default: // (not expected)
                        try {
                            row.put(colName, cur.getString(i));
                        } catch (JSONException e) {
                            Log.w("NEMTDEBUG", "sqlite executeQuery json error:" + e.getMessage());
                            cur.close();
                            return null;
                        }
                        break;
                }
            }

            results.put(row);

        } while (cur.moveToNext());

        cur.close();

        return results;
    }

    /**
     * Binds args in order to the 1-based placeholders, so args[0] fills ?1; a null array binds
     * nothing.
     */
    private static void bindArgsToStatement(SQLiteStatement myStatement, Object[] args) {
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                Object value = args[i];
                if (null == value) {
                    myStatement.bindNull(i + 1);
                } else if (value instanceof Float) {
                    myStatement.bindDouble(i + 1, (Float) value);
                } else if (value instanceof Double) {
                    myStatement.bindDouble(i + 1, (Double) value);
                } else if (value instanceof Integer) {
                    myStatement.bindLong(i + 1, (Integer) value);
                } else if (value instanceof Long) {
                    myStatement.bindLong(i + 1, (Long) value);
                } else if (value instanceof Byte) {
                    myStatement.bindLong(i + 1, (Byte) value);
                } else if (value instanceof Boolean) {
                    // Booleans are stored as 1 or 0.
                    if ((Boolean) value) {
                        myStatement.bindLong(i + 1, 1);
                    } else {
                        myStatement.bindLong(i + 1, 0);
                    }
                } else if (value instanceof byte[]) {
                    myStatement.bindBlob(i + 1, (byte[]) value);
                } else if (value instanceof String) {
                    myStatement.bindString(i + 1, (String) value);
                } else {
                    // Any other type, such as a JSONObject or JSONArray taken from the parameters,
                    // binds its toString text.
                    myStatement.bindString(i + 1, value.toString());
                }

            }
        }
    }

    static QueryType getQueryType(String statement) {
        Matcher matcher = FIRST_WORD.matcher(statement);
        if (matcher.find()) {
            try {
                String w = matcher.group(1);
                if (w == null || w.isEmpty()) {
                    return QueryType.none;
                }
                // Locale.ROOT keeps lowercasing independent of the device locale, so "INSERT"
                // still becomes "insert" under a Turkish locale.
                return QueryType.valueOf(w.toLowerCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
            }
        } else {
            return QueryType.none;
        }
        // Reached only when valueOf threw, meaning the first word names no constant.
        return QueryType.other;
    }
}
