// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabaseHook. No caller
// passes a hook, so it has no members here.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
}
