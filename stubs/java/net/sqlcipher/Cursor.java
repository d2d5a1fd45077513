// Stand-in for SQLCipher for Android's net.sqlcipher.Cursor (the real library needs its native
// libsqlcipher, which does not load on the JVM): the same cursor as android.database.Cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
