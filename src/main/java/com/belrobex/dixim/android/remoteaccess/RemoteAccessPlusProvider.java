/*
 * Exposes one SQLite table of remote devices through a ContentProvider. onCreate opens or creates
 * the database through DatabaseHelper and stores the handle in the database field, which the
 * query, insert, update and delete methods all use. Each request URI goes through uriMatcher: the
 * bare table path means the whole collection, and the path plus a numeric segment means one row.
 * Small helpers turn the match into a table name, MIME type, projection map, required columns and
 * sort order. Writes notify the ContentResolver on the URI they touch, and query cursors register
 * for their request URI.
 */
package com.belrobex.dixim.android.remoteaccess;

import android.content.ContentProvider;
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

public class RemoteAccessPlusProvider extends ContentProvider {

    private static final String    TAG = "RAPlusProvider";

    private SQLiteDatabase         database;

    private static final String    DATABASE_NAME = "remote_access_plus.db";
    private static final int    DATABASE_VERSION = 710;
    private static final int    CURRENT_VERSION = 710;

    private static final int    MATCH_DEVICES = 1;
    private static final int    MATCH_DEVICE_ID = 2;
    /**
     * Maps remote_plus_device under the contract's authority to MATCH_DEVICES and
     * remote_plus_device/ followed by digits to MATCH_DEVICE_ID. Any other URI gets NO_MATCH, for
     * which the helpers below return null or an empty string.
     */
    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        String authority = RemoteAccessContract.remoteAccessPlusAuthority;
        uriMatcher.addURI(authority, "remote_plus_device", MATCH_DEVICES);
        uriMatcher.addURI(authority, "remote_plus_device/#", MATCH_DEVICE_ID);
    }

    private static final class AttachSettingColumns implements RemoteAccessContract.RemoteDevicePlusColumns {

        public static final String TABLE_NAME = "remote_plus_device";

        /** Columns that must be present when inserting a row. */
        public static final String[] ATTACH_SETTING_PROJECTION = {
            "udn",
            "friendly_name",
        };

        /**
         * Maps each of the eleven exposed column names to itself. It is set only on collection
         * queries, where a null projection selects exactly these columns.
         */
        public static HashMap<String, String> projectionMap;

        static {
            projectionMap = new HashMap<String, String>();
            projectionMap.put("_id", "_id");
            projectionMap.put("udn", "udn");
            projectionMap.put("register_name", "register_name");
            projectionMap.put("register_date", "register_date");
            projectionMap.put("friendly_name", "friendly_name");
            projectionMap.put("expire_date", "expire_date");
            projectionMap.put("display_name", "display_name");
            projectionMap.put("vms_udn", "vms_udn");
            projectionMap.put("nas_setting_udn", "nas_setting_udn");
            projectionMap.put("register_status", "register_status");
            projectionMap.put("connection_status", "connection_status");
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /** Creates the device table unless it already exists. */
        private void ensureTable(SQLiteDatabase sqlitedatabase) {
            // Looks the table up by name in sqlite_master. A non-zero row count means the table
            // already exists, so CREATE TABLE runs only when it is absent.
            Cursor cursor = sqlitedatabase.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='" + AttachSettingColumns.TABLE_NAME + "'", null);

            try {
                if (cursor.getCount() != 0) {
                    return;
                }

                // udn is UNIQUE and NOT NULL with no default, so a second row with an existing udn
                // fails to insert. Every other column has a default: register_status is 1 and the
                // rest are 0 or an empty string.
                executeSql(
                    sqlitedatabase, 
                    "CREATE TABLE " + AttachSettingColumns.TABLE_NAME + " ("
                    + " _id INTEGER PRIMARY KEY AUTOINCREMENT"
                    + ", udn TEXT UNIQUE NOT NULL"
                    + ", register_date INTEGER NOT NULL DEFAULT 0"
                    + ", register_name TEXT NOT NULL DEFAULT ''"
                    + ", friendly_name TEXT NOT NULL DEFAULT ''"
                    + ", expire_date INTEGER NOT NULL DEFAULT 0"
                    + ", display_name TEXT NOT NULL DEFAULT ''"
                    + ", vms_udn TEXT NOT NULL DEFAULT ''"
                    + ", nas_setting_udn TEXT NOT NULL DEFAULT ''"
                    + ", register_status INTEGER NOT NULL DEFAULT 1"
                    + ", connection_status INTEGER NOT NULL DEFAULT 0"
                    + ")"
                );
            } finally {
                cursor.close();
            }
        }


        private static void executeSql(SQLiteDatabase sqlitedatabase, String sql) throws SQLException {

            sqlitedatabase.execSQL(sql);
        }


        @Override
        public void onCreate(SQLiteDatabase sqlitedatabase) {

            ensureTable(sqlitedatabase);
        }


        /**
         * Any stored schema version below DATABASE_VERSION (710) reaches this method, so opening
         * such a database throws.
         */
        @Override public void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion) {
            throw new UnsupportedOperationException("Need implements onUpgrade. oldVersion = " + oldVersion + ", newVersion = " + newVersion);
        }
    }


    /**
     * Both match types map to the contract's table URI, so insert builds row URIs from that URI
     * and not from the request URI.
     */
    private Uri getContentUri(Uri uri) {
        
        int type = uriMatcher.match(uri);
        
        switch (type) {
        case MATCH_DEVICES:
        case MATCH_DEVICE_ID:
            return RemoteAccessContract.RemoteDevicePlusTable.CONTENT_URI;

        default:
            return null;
        }
    }

    private String getIdColumn() {

        return "_id";
    }

    private String getMimeType(Uri uri) {

        // Collection URIs get the dir prefix and single-row URIs the item prefix; for example,
        // .../remote_plus_device/3 yields vnd.android.cursor.item/ followed by the type name.
        String basePath = isCollectionUri(uri) ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/";

        int type = uriMatcher.match(uri);

        switch (type) {
        case MATCH_DEVICES:
        case MATCH_DEVICE_ID:
            return basePath + "vnd.belrobex.dixim.android.remoteaccess.RemoteAccessPlusProvider.RemoteDevicePlus";

        default:
            return "";
        }
    }

    private HashMap<String, String> getProjectionMap(Uri uri) {

        int type = uriMatcher.match(uri);
        switch (type) {
        case MATCH_DEVICES:
        case MATCH_DEVICE_ID:
            return AttachSettingColumns.projectionMap;

        default:
            return null;
        }
    }

    private String[] getRequiredColumns(Uri uri) {
        
        int type = uriMatcher.match(uri);
        switch (type) {
        case MATCH_DEVICES:
        case MATCH_DEVICE_ID:
            return AttachSettingColumns.ATTACH_SETTING_PROJECTION;

        default:
            return null;
        }
    }

    private String getDefaultSortOrder(Uri uri) {
        
        int type = uriMatcher.match(uri);
        switch (type) {
        case MATCH_DEVICES:
        case MATCH_DEVICE_ID:
            return "_id";

        default:
            return "";
        }
    }

    private String getTableName(Uri uri) {
        
        int type = uriMatcher.match(uri);
        switch (type) {
        case MATCH_DEVICES:
        case MATCH_DEVICE_ID:
            return "remote_plus_device";

        default:
            return "";
        }
    }

    /**
     * Only MATCH_DEVICES counts as a collection, so single-row and unmatched URIs both return
     * false and the callers treat them alike.
     */
    private boolean isCollectionUri(Uri uri) {
        
        int type = uriMatcher.match(uri);
        return (type == MATCH_DEVICES);
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        String RA_PROVIDER_AUTHORITY    = RemoteAccessConfig.remoteAccessPlusProviderAuthority;

        // Registration under any authority other than the configured one throws before
        // super.attachInfo runs, so such a provider never finishes attaching.
        if (RA_PROVIDER_AUTHORITY.equals(info.authority) == false) {
            throw new RuntimeException("RemoteAccessPlusProvider AUTHORITY name not matched. expected: " + RA_PROVIDER_AUTHORITY + "info.authority: " + info.authority);
        }

        super.attachInfo(context, info);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        
        int count;
        if (isCollectionUri(uri)) {
            count = database.delete(getTableName(uri), where, whereArgs);
        } else {
            // For a single-row URI the id is the second path segment. For .../remote_plus_device/5
            // with where "udn=?", the clause becomes _id=5 AND (udn=?), and the parentheses keep
            // an OR in the caller's clause inside the id restriction.
            StringBuffer buffer = new StringBuffer(getIdColumn() + "=");

            buffer.append(uri.getPathSegments().get(1));
            if (!TextUtils.isEmpty(where)) {
                buffer.append(" AND (" + where + ')');

            }
            count = database.delete(getTableName(uri), buffer.toString(), whereArgs);
        }

        // Observers of the request URI are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public String getType(Uri uri) {
        
        return getMimeType(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        
        if (!isCollectionUri(uri)) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        
        // A collection URI always yields udn and friendly_name here, and a missing one fails the
        // call before the database is touched.
        String[] requiredColumns  = getRequiredColumns(uri);
        
        
        for (String requiredColumn : requiredColumns) {
            if (!values.containsKey(requiredColumn)) {
                throw new IllegalArgumentException("Missing column: " + requiredColumn);
            }
        }

        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so only a positive row
        // id counts as success. With id 7, the result is the table content URI with /7 appended,
        // and observers of that row URI are notified.
        long rowId = database.insert(getTableName(uri), "", values);
        if (rowId > 0) {
            Uri insertedUri = ContentUris.withAppendedId(getContentUri(uri), rowId);
            getContext().getContentResolver().notifyChange(insertedUri, null);
            
            return insertedUri;
        }
        
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        
        DatabaseHelper databasehelper = new DatabaseHelper(getContext());
        // Opens the file, creating it and running DatabaseHelper.onCreate on first use. The other
        // provider methods read this field.
        database = databasehelper.getWritableDatabase();
        if (database == null) {
            
            Log.e(TAG, "onCreate: fail to create database");
            return false;
        }
        
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] whereArgs, String sortOrder) {
        
        SQLiteQueryBuilder querybuilder = new SQLiteQueryBuilder();
        String tblName = getTableName(uri);
        querybuilder.setTables(tblName);
        
        String orderBy;
        
        if (isCollectionUri(uri)) {
            // A single-row query gets no projection map; it restricts by id through appendWhere,
            // which is ANDed with the caller's selection.
            querybuilder.setProjectionMap(getProjectionMap(uri));
        } else {
            String sqFragment = getIdColumn() + "=" + uri.getPathSegments().get(1);
            querybuilder.appendWhere(sqFragment);
        }

        
        if (TextUtils.isEmpty(sortOrder)) {
            // With no order from the caller, rows come back ordered by _id.
            orderBy = getDefaultSortOrder(uri);
        } else {
            orderBy = sortOrder;
        }

        Cursor cursor = querybuilder.query(database, projection, selection, whereArgs, null, null, orderBy);

        // Registers the cursor for the request URI, so its observers hear the notifyChange calls
        // that insert, update and delete make on that URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        
        int count;

        if (isCollectionUri(uri)) {
            count = database.update(getTableName(uri), values, where, whereArgs);
        } else {
            // Same clause building as delete: the id from the second path segment is ANDed with
            // the caller's where in parentheses.
            StringBuffer buffer = new StringBuffer(getIdColumn() + "=");

            buffer.append((String)uri.getPathSegments().get(1));

            if (!TextUtils.isEmpty(where)) {
                buffer.append(" AND (" + where + ')');
            }
            
            count = database.update(getTableName(uri), values, buffer.toString(), whereArgs); 
        }

        // Notifies whether or not any row changed; the returned count tells the caller how many
        // did.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }
}
