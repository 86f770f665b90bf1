/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. An in-memory SQLite database serves contacts, raw_contacts and data, each also by
 * <table>/<id>. A raw contact's contact id is its own id, and a data row carries its raw
 * contact's contact_id. Deleting a contact deletes its raw contacts and data. Register it with
 * Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY).
 */
package com.lanvino.common.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

public class ContactsProviderStub extends ContentProvider {

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY)");
        mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " contact_id INTEGER, account_name TEXT, account_type TEXT)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT)");
        mDb.execSQL("CREATE TRIGGER raw_contact_added AFTER INSERT ON raw_contacts BEGIN"
                + " INSERT INTO contacts (_id) VALUES (NEW._id);"
                + " UPDATE raw_contacts SET contact_id = NEW._id WHERE _id = NEW._id; END");
        mDb.execSQL("CREATE TRIGGER data_added AFTER INSERT ON data BEGIN"
                + " UPDATE data SET contact_id = (SELECT contact_id FROM raw_contacts"
                + " WHERE _id = NEW.raw_contact_id) WHERE _id = NEW._id; END");
        mDb.execSQL("CREATE TRIGGER contact_deleted AFTER DELETE ON contacts BEGIN"
                + " DELETE FROM data WHERE contact_id = OLD._id;"
                + " DELETE FROM raw_contacts WHERE contact_id = OLD._id; END");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return mDb.query(table(uri), projection, selection(uri, selection),
                selectionArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Any first path segment is taken as the table, so rows can go straight into contacts
        // here, which the Android provider refuses.
        final long id = mDb.insert(table(uri), "_id", values);
        if (id < 0) {
            return null;
        }
        notifyContactsChanged();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int count = mDb.update(table(uri), values, selection(uri, selection),
                selectionArgs(uri, selectionArgs));
        notifyContactsChanged();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Rows are removed outright here, whereas the Android provider only marks a raw contact
        // deleted unless a sync adapter calls.
        final int count = mDb.delete(table(uri), selection(uri, selection),
                selectionArgs(uri, selectionArgs));
        notifyContactsChanged();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // This stub always gives null, unlike the Android contacts provider, which returns its
        // directory and item MIME types.
        return null;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private static String selection(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        return DatabaseUtils.concatenateWhere("_id = ?", selection);
    }

    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        return DatabaseUtils.appendSelectionArgs(new String[]{uri.getLastPathSegment()},
                selectionArgs == null ? new String[0] : selectionArgs);
    }

    private void notifyContactsChanged() {
        getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
    }
}
