/*
 * Writes contacts through the context's content resolver. Each contact becomes one raw contact,
 * one structured-name data row and one mobile phone data row per number. Create, update and remove
 * all fetch the resolver first, so a collected context makes them throw before anything is
 * written. Update locates the raw contact from the aggregate contact id, then swaps its name and
 * phone rows for new ones. Create returns that aggregate id, which fetch, update and remove all
 * take.
 */
package com.lanvino.common.controller.contacts.local;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * Writes contacts to the device contacts provider: one raw contact each, with a structured name
 * row and a phone row for each number.
 */
class ContactManager {

    @NonNull
    private final WeakReference<Context> mContextRef;

    ContactManager(@NonNull final WeakReference<Context> contextRef) {
        mContextRef = contextRef;
    }

    /**
     * @return the new contact's id, or an empty string when the insert fails
     */
    String createContact(@NonNull final Contact contact) {
        final ContentResolver resolver = getResolver();
        // Inserts an empty raw contact; the provider assigns its id and the aggregate contact it
        // joins.
        final Uri rawContactUri = resolver.insert(RawContacts.CONTENT_URI, new ContentValues());
        if (rawContactUri == null) {
            return "";
        }
        // parseId reads the trailing id of the returned uri, for example 7 from
        // .../raw_contacts/7.
        final long rawContactId = ContentUris.parseId(rawContactUri);
        // The data rows are written before the contact id is read back. The insert results are not
        // checked, so a failed data row still leaves a raw contact and an id is returned.
        insertData(resolver, rawContactId, contact);

        // Reads CONTACT_ID from the new raw contact's row. That aggregate id, not the raw id, is
        // the id callers pass to later calls.
        try (final Cursor cursor = resolver.query(rawContactUri,
                new String[]{RawContacts.CONTACT_ID}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return "";
            }
            return cursor.getString(0);
        }
    }

    /**
     * Replaces the names and numbers of the contact with the given id.
     * @return false when there is no such contact
     */
    boolean updateContact(@NonNull final Contact contact) {
        final ContentResolver resolver = getResolver();
        final long rawContactId;
        // Only the first raw contact that belongs to the given contact id is rewritten.
        try (final Cursor cursor = resolver.query(RawContacts.CONTENT_URI,
                new String[]{RawContacts._ID}, RawContacts.CONTACT_ID + " = ?",
                new String[]{contact.getId()}, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            rawContactId = cursor.getLong(0);
        }

        // Only name and phone rows of that raw contact are deleted, so data of other mime types
        // survives. The delete comes before insertData, so old numbers do not stay next to the new
        // ones.
        resolver.delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE
                        + " IN (?, ?)",
                new String[]{String.valueOf(rawContactId), StructuredName.CONTENT_ITEM_TYPE,
                        Phone.CONTENT_ITEM_TYPE});
        insertData(resolver, rawContactId, contact);
        return true;
    }

    /**
     * @return false when nothing was deleted
     */
    boolean removeContact(@NonNull final String id) {
        // Long.parseLong throws NumberFormatException for an id that is not a number, including
        // the empty string a failed create returns.
        final Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(id));
        return getResolver().delete(uri, null, null) > 0;
    }

    /**
     * Each number becomes its own row typed as mobile. An empty list writes only the name row; a
     * null list throws NullPointerException in the loop after the name row was already inserted.
     */
    private static void insertData(@NonNull final ContentResolver resolver, final long rawContactId,
                                   @NonNull final Contact contact) {
        final ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, rawContactId);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, contact.getFirstName());
        name.put(StructuredName.FAMILY_NAME, contact.getLastName());
        resolver.insert(Data.CONTENT_URI, name);

        for (String number : contact.getPhoneNumbers()) {
            final ContentValues phone = new ContentValues();
            phone.put(Data.RAW_CONTACT_ID, rawContactId);
            phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            phone.put(Phone.NUMBER, number);
            phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
            resolver.insert(Data.CONTENT_URI, phone);
        }
    }

    /**
     * Called first by every operation, so a collected context stops it with IllegalStateException
     * before any write.
     */
    @NonNull
    private ContentResolver getResolver() {
        final Context context = mContextRef.get();
        if (context == null) {
            throw new IllegalStateException("Context is null");
        }
        return context.getContentResolver();
    }
}
