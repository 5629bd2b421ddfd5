/*
 * Tests SQLitePlugin directly, without the activity. getQueryType classifies a statement by its
 * first word, and execute returns null for an empty statement. Otherwise it returns a JSON array:
 * rows as objects, or one object with rowsAffected and, for an insert, insertId.
 */
package io.soldador.nemt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SQLitePluginTest {
    @Before
    public void init() {
        // map is static and outlives a test, so it is cleared before init.
        SQLitePlugin.map.clear();
        SQLitePlugin.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theFirstWordDecidesTheKindOfStatement() {
        // Leading spaces and semicolons are skipped, and case is ignored.
        assertEquals(SQLitePlugin.QueryType.select, SQLitePlugin.getQueryType("  ;SELECT * from t"));
        assertEquals(SQLitePlugin.QueryType.insert, SQLitePlugin.getQueryType("Insert into t values(?)"));
        // Only the first word counts, so a statement that starts with "with" is other, even though
        // it selects.
        assertEquals(SQLitePlugin.QueryType.other, SQLitePlugin.getQueryType("with x as (select 1) select * from x"));
        assertEquals(SQLitePlugin.QueryType.none, SQLitePlugin.getQueryType(" ;; "));
        Locale locale = Locale.getDefault();
        // Under the Turkish locale, "I" lowercases to a dotless i. Locale-dependent lowercasing
        // would therefore miss "INSERT", and the locale is restored in finally.
        Locale.setDefault(new Locale("tr"));
        try {
            assertEquals(SQLitePlugin.QueryType.insert, SQLitePlugin.getQueryType("INSERT into t values(?)"));
        } finally {
            Locale.setDefault(locale);
        }
        // A statement with nothing but separators runs nothing and returns null.
        assertNull(SQLitePlugin.execute("t.dat", " ;; ", (Object[]) null));
    }

    @Test
    public void resultsKeepTheirShapesAtTheEdges() throws Exception {
        SQLitePlugin.execute("t.dat", "create table t(id int primary key, name text)", (Object[]) null);
        assertEquals("[{\"rowsAffected\":1,\"insertId\":1}]",
                SQLitePlugin.execute("t.dat", "insert into t values(?, ?)", new JSONArray("[7, null]")).toString());
        // An ignored conflict affects no row and omits insertId.
        assertEquals("[{\"rowsAffected\":0}]", SQLitePlugin.execute("t.dat", "insert or ignore into t values(?, ?)", new Object[]{7, "x"}).toString());
        assertEquals("[{\"id\":7,\"name\":\"\"}]", SQLitePlugin.execute("t.dat", "select * from t", (Object[]) null).toString());
        // An update that matches nothing still returns its object with 0, while a select that
        // matches nothing returns an empty array.
        assertEquals("[{\"rowsAffected\":0}]", SQLitePlugin.execute("t.dat", "update t set name=? where id=?", new Object[]{"y", 8}).toString());
        assertEquals("[]", SQLitePlugin.execute("t.dat", "select * from t where id=?", new Object[]{8}).toString());
    }
}
