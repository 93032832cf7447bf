/*
 * Serves one SQLite table, remotedevice, through the Android content provider interface. A
 * UriMatcher sorts each URI into the whole table or a single row addressed by a numeric id. Query,
 * insert, update and delete each resolve the table name from the URI, and for a row add an _id
 * condition taken from the second path segment. onCreate opens the database through
 * DatabaseHelper, which creates or rebuilds the table, and all other methods share that handle;
 * every change then notifies observers of the affected URI.
 */
package com.belrobex.dixim.android.remoteaccess;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.belrobex.dixim.android.definitions.RemoteAccessConfig;
import com.belrobex.dixim.android.definitions.RemoteAccessContract;

import java.util.HashMap;

public class RemoteDeviceProvider extends ContentProvider {

	private static final String LOG_TAG = "RemoteAccessProvider";

	/** データベースのファイル名 */
	private static final String DATABASE_NAME = "remoteaccess.db";

	/** テーブルの作り直しが必要な旧データベースの最大バージョン */
	private static final int OLD_DATABASE_VERSION = 4;

	/** このデータベースのバージョン。 */
	private static final int DATABASE_VERSION = 510;

	/**
	 * Passed to SQLiteOpenHelper, so a store with a lower version runs onUpgrade the first time it
	 * is opened.
	 */
	private static final int CURRENT_VERSION = DATABASE_VERSION;
	
	/* ---- UriMatcher matchコード定数 ------------------------------------- */
	/** ディレクトリへのマッチ */
	private static final int MATCH_DIR = 1;

	/** アイテムへのマッチ */
	private static final int MATCH_ITEM = 2;
	
	/** UriMatcherオブジェクト */
	private static final UriMatcher uriMatcher;

	static {
		// remotedevice maps to MATCH_DIR, and remotedevice/ followed by digits maps to MATCH_ITEM;
		// any other path gives NO_MATCH (-1).
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(RemoteAccessContract.remoteAccessAuthority, Columns.TABLE_NAME, MATCH_DIR);
		uriMatcher.addURI(RemoteAccessContract.remoteAccessAuthority, Columns.TABLE_NAME + "/#", MATCH_ITEM);
	}

	/** DB Access object */
	private SQLiteDatabase database;

	/** Returns Content URI corresponding to provided URI */
	private Uri getContentUri(Uri uri) {
		// Both match codes give the same table URI, which insert extends with the new row id.
		int match = uriMatcher.match(uri);
		switch (match) {
		case MATCH_DIR:
		case MATCH_ITEM:
			return RemoteAccessContract.RemoteDeviceTable.CONTENT_URI;
		default:
			return null;
		}
	}

	/** Returns name of primary key column for tables accessible via this provider */
	private String getIdColumn() {
		return "_id";
	}

	/** MIME typeを組み立てる業務ロジック */
	private String buildMimeType(Uri uri) {
		// A collection URI gives vnd.android.cursor.dir/ followed by the table type string, and a
		// row URI gives the same with vnd.android.cursor.item; an unmatched URI gives an empty
		// string, not null.
		int match = uriMatcher.match(uri);
		String contentType = isCollectionUri(uri) ? ContentResolver.CURSOR_DIR_BASE_TYPE
				: ContentResolver.CURSOR_ITEM_BASE_TYPE;
		contentType = contentType + "/";
		String table;
		switch (match) {
		case MATCH_DIR:
		case MATCH_ITEM:
			table = "vnd.belrobex.dixim.android.remoteaccess.RemoteAccessProvider.RemoteDevice";
			break;
		default:
			return "";
		}
		return contentType + table;
	}

	/** Returns the projection map for the table targeted by this URI. */
	private HashMap<String, String> getProjectionMap(Uri uri) {
		int match = uriMatcher.match(uri);
		switch (match) {
		case MATCH_DIR:
		case MATCH_ITEM:
			return Columns.PROJECTION_MAP;
		default:
			return null;
		}
	}

	/** Returns the columns that must be supplied on insert for this URI. */
	private String[] getRequiredColumns(Uri uri) {
		int match = uriMatcher.match(uri);
		switch (match) {
		case MATCH_DIR:
		case MATCH_ITEM:
			return Columns.DEFAULT_PROJECTION;
		default:
			return null;
		}
	}

	/** Returns the default sort order to be used by this URI */
	private String getDefaultSortOrder(Uri uri) {
		int match = uriMatcher.match(uri);
		switch (match) {
		case MATCH_DIR:
		case MATCH_ITEM:
			return "_id";
		default:
			return "";
		}
	}

	/** Returns name of table to be used by this URI */
	private String getTableName(Uri uri) {
		int match = uriMatcher.match(uri);
		switch (match) {
		case MATCH_DIR:
		case MATCH_ITEM:
			return Columns.TABLE_NAME;
		default:
			return "";
		}
	}

	/** このURIがコレクションかアイテムか */
	private boolean isCollectionUri(Uri uri) {
		return uriMatcher.match(uri) == MATCH_DIR;
	}

	/** Attach時に行う処理 */
	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		// Checked before super.attachInfo, so a mismatched authority throws and the provider is
		// never attached. The expected value comes from RemoteAccessConfig, while uriMatcher is
		// built from RemoteAccessContract.
		String expected = RemoteAccessConfig.remoteAccessProviderAuthority;
		if (!expected.equals(info.authority)) {
			throw new RuntimeException("RemoteAccessProvider AUTHORITY name not matched. " + "expected: " + expected
					+ "info.authority: " + info.authority);
		}
		super.attachInfo(context, info);
	}

	/** Delete from database, return count of rows deleted */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count;
		if (isCollectionUri(uri)) {
			count = database.delete(getTableName(uri), where, whereArgs);
		} else {
			// For remotedevice/7 the path segments are remotedevice and 7, so the condition is
			// _id=7, and a caller where of name=? makes it _id=7 AND (name=?); whereArgs bind only
			// the caller's placeholders.
			StringBuffer condition = new StringBuffer(getIdColumn() + "=");
			condition.append(uri.getPathSegments().get(1));
			if (!TextUtils.isEmpty(where)) {
				condition.append(" AND (" + where + ")");
			}
			count = database.delete(getTableName(uri), condition.toString(), whereArgs);
		}
		// Observers of the URI are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return buildMimeType(uri);
	}

	/** Insert initial values to the table, retrieve inserted row ID. */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Only the collection URI accepts inserts; a row URI or an unmatched URI throws.
		if (!isCollectionUri(uri)) {
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		// check for required fields
		for (String column : getRequiredColumns(uri)) {
			// Only checks for the key's presence: a key holding null passes here, and the NOT NULL
			// constraint then fails the insert.
			if (!initialValues.containsKey(column)) {
				throw new IllegalArgumentException("Missing column: " + column);
			}
		}
		// insert to database
		long rowId = database.insert(getTableName(uri), "", initialValues);
		// SQLiteDatabase.insert returns -1 on failure; a positive id becomes a row URI such as
		// CONTENT_URI/12, and observers of that row URI are notified.
		if (rowId > 0) {
			Uri rowUri = ContentUris.withAppendedId(getContentUri(uri), rowId);
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Initialize provider on startup. Creates/upgrades underlying database as
	 * necessary.
	 */
	@Override
	public boolean onCreate() {
		DatabaseHelper helper = new DatabaseHelper(getContext());
		// The first call runs DatabaseHelper.onCreate or onUpgrade, as the stored version
		// requires.
		database = helper.getWritableDatabase();
		if (database == null) {
			Log.e(LOG_TAG, "onCreate: fail to create database");
			return false;
		}
		return true;
	}

	/** Execute the query */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// On the collection URI the projection map admits only the ten mapped columns; on a row
		// URI no map is set, and the id condition is ANDed with any caller selection.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(getTableName(uri));
		// set the projection map if this is a collection URL
		if (isCollectionUri(uri)) {
			qb.setProjectionMap(getProjectionMap(uri));
		} else {
			String idColumn = getIdColumn();
			// For remotedevice/7 this adds _id=7.
			qb.appendWhere(idColumn + "=" + uri.getPathSegments().get(1));
		}
		// A null or empty sortOrder falls back to _id, sorted ascending.
		String orderBy = TextUtils.isEmpty(sortOrder) ? getDefaultSortOrder(uri) : sortOrder;
		Cursor cursor = qb.query(database, projection, selection, selectionArgs, null, null, orderBy);
		// Lets the cursor observe the notifyChange calls that insert, update and delete send.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/** Update row from database, return count of rows updated */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		int count;
		if (isCollectionUri(uri)) {
			count = database.update(getTableName(uri), values, where, whereArgs);
		} else {
			// Builds the same id condition as delete: row 7 with a caller where of x=? becomes
			// _id=7 AND (x=?).
			StringBuffer condition = new StringBuffer(getIdColumn() + "=");
			condition.append(uri.getPathSegments().get(1));
			if (!TextUtils.isEmpty(where)) {
				condition.append(" AND (" + where + ")");
			}
			count = database.update(getTableName(uri), values, condition.toString(), whereArgs);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * DEFAULT_PROJECTION serves only as the list of columns that insert requires; query never uses
	 * it as a default projection.
	 */
	private static final class Columns implements RemoteAccessContract.RemoteDeviceColumns {

		public static final String TABLE_NAME = "remotedevice";

		// Columns required on insert
		public static final String[] DEFAULT_PROJECTION = new String[] { "udn", "friendly_name" };

		// mapping of public projection to private projection
		public static HashMap<String, String> PROJECTION_MAP;
		static {
			PROJECTION_MAP = new HashMap<String, String>();
			// Every entry maps a column to itself, so the map limits which names a query may
			// request without renaming any of them.
			PROJECTION_MAP.put("_id", "_id");
			PROJECTION_MAP.put("udn", "udn");
			PROJECTION_MAP.put("description", "description");
			PROJECTION_MAP.put("register_name", "register_name");
			PROJECTION_MAP.put("register_date", "register_date");
			PROJECTION_MAP.put("friendly_name", "friendly_name");
			PROJECTION_MAP.put("expire_date", "expire_date");
			PROJECTION_MAP.put("has_tuner", "has_tuner");
			PROJECTION_MAP.put("register_status", "register_status");
			PROJECTION_MAP.put("connection_status", "connection_status");
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			// Opens remoteaccess.db at version 510; this helper's onCreate or onUpgrade runs
			// inside the provider's getWritableDatabase call.
			super(context, DATABASE_NAME, null, CURRENT_VERSION);
		}

		/** Create table if not already existing */
		private void createTableIfNeeded(SQLiteDatabase db) {
			// Looking the table up in sqlite_master lets both onCreate and onUpgrade call this
			// without CREATE failing on an existing table; the finally block closes the cursor
			// even if CREATE throws.
			Cursor c = db.rawQuery(
					"SELECT name FROM sqlite_master WHERE type='table' AND name='"
							+ Columns.TABLE_NAME + "'", null);
			try {
				if (c.getCount() == 0) {
					// udn is required and unique; the other columns default to empty text or 0,
					// except register_status, which defaults to 1.
					execSql(db, "CREATE TABLE "
							+ Columns.TABLE_NAME
							+ " ("
							+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ " udn TEXT UNIQUE NOT NULL,"
							+ " description TEXT NOT NULL DEFAULT '',"
							+ " register_date INTEGER NOT NULL DEFAULT 0,"
							+ " register_name TEXT NOT NULL DEFAULT '',"
							+ " friendly_name TEXT NOT NULL DEFAULT '',"
							+ " expire_date INTEGER NOT NULL DEFAULT 0,"
							+ " has_tuner INTEGER NOT NULL DEFAULT 0,"
							+ " register_status INTEGER NOT NULL DEFAULT 1,"
							+ " connection_status INTEGER NOT NULL DEFAULT 0" + ")");
				}
			} finally {
				c.close();
			}
		}

		/** Execute a command, throws SQLException on error */
		private static void execSql(SQLiteDatabase db, String sql) throws SQLException {
			db.execSQL(sql);
		}

		/** Called when database is being created */
		@Override
		public void onCreate(SQLiteDatabase db) {
			createTableIfNeeded(db);
		}

		/** Called when database is being upgraded */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only stores at version 4 or below are rebuilt: 3 to 510 rebuilds, while 5 to 510
			// leaves the table unchanged.
			if (oldVersion <= OLD_DATABASE_VERSION && newVersion >= DATABASE_VERSION) {
				// generate temporary copy of table and ensure table exists
				execSql(db, "ALTER TABLE '" + Columns.TABLE_NAME + "' RENAME TO 'oldRemoteDeviceTableTemp'");
				createTableIfNeeded(db);

				// transfer across data
				execSql(db, "INSERT INTO '" + Columns.TABLE_NAME + "'"
						+ " (udn, description)"
						+ " SELECT udn, description"
						+ " FROM 'oldRemoteDeviceTableTemp'");

				// remove temporary table
				execSql(db, "DROP TABLE 'oldRemoteDeviceTableTemp'");
			}
		}
	}
}
