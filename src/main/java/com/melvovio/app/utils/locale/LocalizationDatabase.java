/*
 * Provides one shared SQLite helper for the localization store, whose contents start as a database
 * bundled in the app's assets. On first construction, if no file exists at the database path, the
 * helper creates one, overwrites it with the asset copy, and opens it read-write. Queries, upserts
 * and transaction calls then all go through getDatabase, which lazily opens a single read-write
 * handle on the stored path and reuses it. Callers that write many rows wrap them in
 * beginTransaction, setTransactionSuccessful and endTransaction, called in that order.
 */
package com.melvovio.app.utils.locale;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvovio.app.utils.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class for handling the local database.
 * 
 */
public class LocalizationDatabase extends SQLiteOpenHelper {

	private static LocalizationDatabase instance;
	/**
	 * The app id is part of the file name, so each app configuration keeps its own database file.
	 */
	private static final String DB_NAME = "localization" + AppConfig.appId + ".db";
	private String databasePath;
	private SQLiteDatabase database;

	/**
	 * Synchronized so that two threads calling this first, such as a sync thread and the UI,
	 * create only one instance. Later calls return that same helper whatever context they pass.
	 */
	public static synchronized LocalizationDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new LocalizationDatabase(context);
		}
		return instance;
	}

	private LocalizationDatabase(Context context) {
		super(context, context.getDatabasePath(DB_NAME).getPath(), null, 1);
		this.databasePath = context.getDatabasePath(DB_NAME).getPath();
		try {
			// Exceptions from the first-run copy are printed and the constructor carries on. The
			// Error thrown for a failed copy is not an Exception, so it still propagates.
			initDatabase(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.getWritableDatabase();
	}

	private void initDatabase(Context context) {
		if (!databaseExists(context)) {
			// Opening through the helper creates the file and its folder, so the asset copy has a
			// path to write to.
			this.getReadableDatabase();

			try {
				copyDatabaseFromAssets(context);
				// The handle is kept in the field, so getDatabase reuses it instead of opening a
				// second one.
				database = SQLiteDatabase.openDatabase(context.getDatabasePath(DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		}
	}

	/**
	 * Only the file's presence is checked, so any existing file, even an empty one, skips the
	 * asset copy.
	 */
	private boolean databaseExists(Context context) {
		boolean exists = false;
		try {
			String databasePath = context.getDatabasePath(DB_NAME).getPath();
			exists = new File(databasePath).exists();
		} catch (SQLiteException e) {
		}
		return exists;
	}

	private void copyDatabaseFromAssets(Context context) throws IOException {
		InputStream dbInput = null;
		OutputStream dbOutput = null;
		try {
			dbInput = context.getAssets().open("localizations/tc_localizations.db");
			SQLiteDatabase db = getReadableDatabase();
			String databasePath = db.getPath();
			// The helper's handle is closed before the raw file is overwritten underneath it.
			db.close();

			dbOutput = new FileOutputStream(databasePath);

			// copy in chunks

			byte[] buffer = new byte[1024];
			int length;

			// read returns -1 at end of stream, which ends the loop; each pass writes only the
			// bytes actually read.
			while ((length = dbInput.read(buffer)) > 0) {
				dbOutput.write(buffer, 0, length);
			}

			dbOutput.flush();
		} finally {
			// close streams
			try {
				if (dbOutput != null) {
					dbOutput.close();
				}
			} finally {
				if (dbInput != null) {
					dbInput.close();
				}
			}
		}
	}

	/**
	 * Left empty because the schema and rows come from the copied asset file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	public void beginTransaction() {
		this.getDatabase().beginTransaction();
	}

	public void setTransactionSuccessful() {
		this.getDatabase().setTransactionSuccessful();
	}

	public void endTransaction() {
		this.getDatabase().endTransaction();
	}

	/**
	 * Method for updating or inserting data in the local SQLite database.
	 * 
	 * @param tableName
	 *            The name of the table
	 * @param data
	 *            ContentValues which results in the columns (keys) and their
	 *            values (values) for the new data
	 * @param whereClause
	 *            The where clause, for example "id = ?" (without any values).
	 * @param whereArguments
	 *            The place holder values, for example {id} (if your where clause is "id = ?").
	 */
	public void updateOrInsert(String tableName, ContentValues data, String whereClause, String[] whereArguments) {
		// update returns the number of rows it changed. If no row matched, for example a key not
		// yet stored, it returns 0 and the row is inserted. If two rows matched, both are updated
		// and nothing is inserted.
		int success = this.getDatabase().update(tableName, data, whereClause, whereArguments);
		if (success == 0) {
			getDatabase().insert(tableName, null, data);
		}
	}

	public Cursor rawQuery(String query, String[] args) {
		return this.getDatabase().rawQuery(query, args);
	}

	/**
	 * Opened on first use from the path set in the constructor. Every query and transaction call
	 * shares this handle.
	 */
	public SQLiteDatabase getDatabase() {
		if (this.database == null) {
			this.database = SQLiteDatabase.openDatabase(this.databasePath, null, SQLiteDatabase.OPEN_READWRITE);
		}
		return this.database;
	}
}
