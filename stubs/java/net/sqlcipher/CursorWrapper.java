// Stand-in for SQLCipher for Android's net.sqlcipher.CursorWrapper: wraps a plain
// android.database.Cursor from android.database.sqlite as a net.sqlcipher.Cursor.
package net.sqlcipher;

public class CursorWrapper extends android.database.CursorWrapper implements Cursor {
    public CursorWrapper(android.database.Cursor cursor) {
        super(cursor);
    }
}
