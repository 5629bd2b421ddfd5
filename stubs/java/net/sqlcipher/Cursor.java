// Stand-in for SQLCipher's Cursor (its Android native library cannot load on this JVM):
// a cursor of Android's own SQLite.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
