/*
 * Rebuilds a Contact from the provider's data rows for one contact id. A Builder collects the
 * context reference and the id, and fetch returns a Single that runs the query only when it is
 * subscribed. Name rows fill the two names and phone rows add numbers, in the order the cursor
 * returns them.
 */
package com.lanvino.common.controller.contacts.local;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.support.annotation.NonNull;

import io.reactivex.Single;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads one contact's names and numbers back from the device contacts provider.
 */
public class ContactFetcher {

    @NonNull
    private final WeakReference<Context> mContextRef;
    private final String mId;

    private ContactFetcher(@NonNull final WeakReference<Context> contextRef, final String id) {
        mContextRef = contextRef;
        mId = id;
    }

    public static Builder builder(@NonNull final WeakReference<Context> contextRef) {
        return new Builder(contextRef);
    }

    /**
     * An unknown id, or a context that is gone, reaches the subscriber as onError.
     */
    public Single<Contact> fetch() {
        // The callable runs on each subscription, so subscribing twice queries twice and sees the
        // provider's current rows.
        return Single.fromCallable(() -> {
            final Context context = mContextRef.get();
            if (context == null) {
                throw new Exception("Context is null");
            }

            String firstName = null;
            String lastName = null;
            final List<String> numbers = new ArrayList<>();
            // The cursor indexes read below must match this projection: 0 is the mime type and 1
            // to 3 are DATA1 to DATA3. The cursor closes when the block exits.
            try (final Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
                    new String[]{Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3},
                    Data.CONTACT_ID + " = ?", new String[]{mId}, null)) {
                // A contact with no data rows at all counts as missing, even if its contact row
                // exists.
                if (cursor == null || cursor.getCount() == 0) {
                    throw new Exception("Contact [id = " + mId + "] not found");
                }
                while (cursor.moveToNext()) {
                    final String mimeType = cursor.getString(0);
                    if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        // For a structured name, DATA2 and DATA3 are the given and family names.
                        // If there are several name rows, the last one read wins.
                        firstName = cursor.getString(2);
                        lastName = cursor.getString(3);
                    } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        // For a phone row, DATA1 is the number. A contact with no phone rows comes
                        // back with an empty list.
                        numbers.add(cursor.getString(1));
                    }
                }
            }
            // The names stay null when only phone rows exist, for example a contact whose name row
            // was removed.
            return new Contact(mId, firstName, lastName, numbers);
        });
    }

    public static class Builder {

        @NonNull
        private final WeakReference<Context> mContextRef;
        private String mId;

        private Builder(@NonNull final WeakReference<Context> contextRef) {
            mContextRef = contextRef;
        }

        public Builder id(final String id) {
            mId = id;
            return this;
        }

        /**
         * The id is whatever id was last set. It stays null if id was never called.
         */
        public ContactFetcher build() {
            return new ContactFetcher(mContextRef, mId);
        }
    }
}
