/*
 * Wraps one process-wide SQLCipher database and offers static helpers for counting, querying,
 * inserting, updating and deleting rows. The first getInstance call builds the singleton. Its
 * constructor loads the native libraries, migrates a leftover unencrypted file into the encrypted
 * one, and stores a writable handle in a static field. Every static helper reads that shared
 * field, so getInstance must run before any of them. Schema creation and upgrades go to
 * DatabaseSchema through the open-helper callbacks, and query results come back as DataRow objects
 * built from each cursor position.
 */
package com.melvovio.app.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.AesCipher;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.TextHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance = null;
    /**
     * Set only at the end of the constructor, so it stays null until the first getInstance call;
     * only the queryFirst, queryAll, queryAllOrdered and queryRaw helpers check it for null.
     */
    private static SQLiteDatabase database = null;

    /**
     * Both file names are built from AppConfig.appId, and the constructor resolves each one under
     * the app's database directory.
     */
    private static final String plainDatabaseName = AppConfig.appId + "Melvovio.sql";
    private static final String encryptedDatabaseName = "encrypted-melvovio-" + AppConfig.appId + ".sql";

    /**
     * Synchronized so concurrent first calls cannot build two helpers, and it keeps the
     * application context so the singleton does not hold on to the caller's context.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Passes the same seed from ModuleLoader as both arguments to AesCipher.encrypt; the migration
     * and every open use this result, so they must agree on it.
     */
    private String getPassword(Context context) {
        return AesCipher.encrypt(context, ModuleLoader.getPasswordSeed(), ModuleLoader.getPasswordSeed());
    }

    private SQLiteDatabase openWritableDatabase(Context context) {
        String password = getPassword(context);
        return getWritableDatabase(password);
    }

    private DatabaseHelper(Context context) {
		// The helper is bound to the encrypted file only, and the version passed here is compared
		// with the stored one to decide whether onCreate or onUpgrade runs.
		super(context, context.getDatabasePath(encryptedDatabaseName).getPath(), null, 59);

        // The SQLCipher native libraries must be loaded before any database below is opened.
        SQLiteDatabase.loadLibs(context);

        File encryptedDatabase = context.getDatabasePath(encryptedDatabaseName);
        File plainDatabase = context.getDatabasePath(plainDatabaseName);

        // Migrate an existing unencrypted database into the encrypted one
        if (!encryptedDatabase.exists() && plainDatabase.exists()) {
            {
                // Opened directly rather than through the helper, so no create or upgrade callback
                // runs on the plain file.
                SQLiteDatabase plainTextDatabase = SQLiteDatabase.openOrCreateDatabase(plainDatabase, "", null, null);
                // Attaches the new encrypted file under the alias encrypted with the same key that
                // later opens it; sqlcipher_export then copies the schema and rows across before
                // the alias is detached.
                plainTextDatabase.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", encryptedDatabase.getAbsolutePath(), getPassword(context)));
                plainTextDatabase.rawExecSQL("SELECT sqlcipher_export('encrypted')");
                plainTextDatabase.rawExecSQL("DETACH DATABASE encrypted;");

                // The plain file's user version is copied onto the encrypted file so the helper
                // sees the same schema version and does not rerun onCreate on data that already
                // exists.
                int userVersion = plainTextDatabase.getVersion();
                plainTextDatabase.close();

                SQLiteDatabase encryptedDatabaseTemp = SQLiteDatabase.openOrCreateDatabase(encryptedDatabase, getPassword(context), null, null);
                encryptedDatabaseTemp.setVersion(userVersion);
                encryptedDatabaseTemp.close();
            }

            // Reached only after the copy completes; if any step above throws, the plain file
            // stays in place and the migration is tried again on the next launch.
            plainDatabase.delete();

        }

        // Opening through the helper is what fires onCreate or onUpgrade before the handle is
        // stored in the shared field.
        database = openWritableDatabase(context);
    }

    @Override
	public void onCreate(SQLiteDatabase db) {
		DatabaseSchema.createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The old and new versions are ignored: createTables runs first and upgradeTables after it
		// on every upgrade, whatever the version gap.
		DatabaseSchema.createTables(db);
        DatabaseSchema.upgradeTables(db);
	}

    public static SQLiteDatabase getDatabase() {
        return database;
    }

    public static void beginTransaction() {
        database.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public static void endTransaction() {
        // Commits only if setTransactionSuccessful was called since the matching beginTransaction;
        // otherwise the work is rolled back.
        database.endTransaction();
    }

    public static void recreateTables() {
        DatabaseSchema.resetTables(database);
    }

    public static void execSql(String command) {
        DatabaseSchema.execSql(database, command);
    }

	public static void dropTables() {
        DatabaseSchema.dropTables(database);
    }

	public static int countRows(String table_) {
		return countRows(table_, (String) null, (String) null);
	}

	/**
	 * Counts by running a full SELECT and reading the cursor size. For the registrant table the
	 * current event is always added, so countRows("registrant", "status", "1") runs SELECT * FROM
	 * registrant WHERE status = ? AND eventid = <current event id>.
	 */
	public static int countRows(String table_, String where_, String whereValue_) {
        String sql = String.format("SELECT * FROM %s", table_);
        sql = (where_ != null) ? sql + String.format(" WHERE %s = ?", where_) : sql;
		if ("registrant".equals(table_)) {
			sql += ((where_ != null) ? " AND" : " WHERE") + " eventid = " + CurrentEvent.getInstance().getEventId();
		}

        Cursor cursor = database.rawQuery(sql, whereValue_ == null ? null : new String[] { whereValue_ });
        int rowCount = cursor.getCount();
        cursor.close();
        return rowCount;
    }

	public static int countRows(String table_, String where_, String[] whereValues_) {
        return countRows(table_, where_, whereValues_, null);
    }

	public static int countRows(String table_, String where_, String[] whereValues_, String groupBy_) {
        int count = 0;
        Cursor cursor = database.query(table_, null, where_, whereValues_, groupBy_, null, null);
        // This overload checks the cursor for null and returns 0 in that case.
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

	public static DataRow queryFirst(String table_) {
		return queryFirst(table_, null, null, null);
	}

	public static DataRow queryFirst(String table_, String orderBy_) {
		return queryFirst(table_, null, null, orderBy_);
	}

	public static DataRow queryFirst(String table_, String where_, String whereValue_) {
		return queryFirst(table_, where_, whereValue_, null);
	}

	/**
	 * Returns an empty DataRow, never null, when the database is not open or no row matches.
	 */
	public static DataRow queryFirst(String table_, String where_, String[] whereValue_) {
        DataRow row = new DataRow();
        if (database != null) {
            Cursor cursor = database.query(table_, null, where_, whereValue_, null, null, null);
            if (cursor.moveToFirst()) {
                row = new DataRow(cursor);
            }
            cursor.close();
        }
        return row;
    }

	// Query the first row in the table with optional filtering and ordering
	public static DataRow queryFirst(String table_, String where_, String whereValue_, String orderBy_) {
		DataRow row = new DataRow();
		if (database != null) {
			String sql = String.format("SELECT * FROM %s", table_);
			sql = (where_ != null) ? sql + String.format(" WHERE %s = ?", where_) : sql;
			sql = (orderBy_ != null) ? sql + String.format(" ORDER BY %s", orderBy_) : sql;
			// Any exception from the query is printed and swallowed, so the caller gets the empty
			// DataRow instead.
			try {
				Cursor cursor = database.rawQuery(sql, whereValue_ == null ? null : new String[] { whereValue_ });
				if (cursor.moveToFirst()) {
					row = new DataRow(cursor);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return row;
	}

	public static List<DataRow> queryRaw(String sql_) {
        List<DataRow> rows = new ArrayList<>();
        if (database != null) {
            // A blank statement skips the query and yields an empty list.
            if(!TextHelper.isBlank(sql_)) {
                Cursor cursor = database.rawQuery(sql_, null);
                if (cursor.moveToFirst()) {
                    do {
                        rows.add(new DataRow(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        return rows;
    }

	public static List<DataRow> queryAll(String table_) {
		return queryAllOrdered(table_, null, null, null);
	}

	public static List<DataRow> queryAll(String table_, String where_, String whereValue_) {
		return queryAllOrdered(table_, where_, whereValue_, null);
	}

	public static List<DataRow> queryAll(String table_, String where_, String[] whereValue_) {
        List<DataRow> rows = new ArrayList<>();
        if (database != null) {
            Cursor cursor = database.query(table_, null, where_, whereValue_, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    rows.add(new DataRow(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return rows;
    }

	public static List<DataRow> queryAll(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		List<DataRow> rows = new ArrayList<>();
		if (database != null) {
			Cursor cursor = database.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
			if (cursor.moveToFirst()) {
				do {
					rows.add(new DataRow(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return rows;
	}

	public static List<DataRow> queryAllOrdered(String table_, String where_, String whereValue_, String orderBy_) {
		List<DataRow> rows = new ArrayList<>();
		if (database != null) {
			String sql = String.format("SELECT * FROM %s", table_);
			sql = (where_ != null) ? sql + String.format(" WHERE %s = ?", where_) : sql;
			sql = (orderBy_ != null) ? sql + String.format(" ORDER BY %s", orderBy_) : sql;
			Cursor cursor = database.rawQuery(sql, whereValue_ == null ? null : new String[] { whereValue_ });
			if (cursor.moveToFirst()) {
				do {
					rows.add(new DataRow(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return rows;
	}

	/**
	 * Returns the new row id, or -1 if the insert fails.
	 */
	public static long insertRow(String table_, ContentValues values_) {
		return database.insert(table_, null, values_);
	}

	public static void replaceRow(String table_, ContentValues values_) {
		// Inserts the row, or replaces the existing row when a unique constraint conflicts; the
		// result is discarded.
		database.replace(table_, null, values_);
	}

    /**
     * With no where clause, every row in the table is updated.
     */
    public static int updateRow(String table_, ContentValues values_) {
        return updateRow(table_, values_, null);
    }

    public static int updateRow(String table_, ContentValues values_, String where_) {
        return database.update(table_, values_, where_, null);
    }

	public static int updateRow(String table_, ContentValues values_, String where_, String[] whereValue_) {
		return database.update(table_, values_, where_, whereValue_);
	}

    public static void deleteWhereEquals(String table_, String column_, String value_) {
        // If either the column or the value is null, the else branch deletes every row in the
        // table rather than none.
        if (column_ != null && value_ != null) {
            String where = column_ + " == ?";
            database.delete(table_, where, new String[] { value_ });
        } else {
            database.delete(table_, null, null);
        }
    }

	public static int deleteRows(String table_, String where_, String[] whereValue_) {
		return database.delete(table_, where_, whereValue_);
	}

    public static void deleteAll(String table_) {
        database.delete(table_, null, null);
    }

}
