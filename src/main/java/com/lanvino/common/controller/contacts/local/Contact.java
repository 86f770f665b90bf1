/*
 * Holds one contact as final fields. ContactManager writes these fields to the provider, and
 * ContactFetcher rebuilds them from provider rows. The phone list is kept as passed, not copied,
 * so later changes to the caller's list show through the getter.
 */
package com.lanvino.common.controller.contacts.local;

import android.support.annotation.Nullable;

import java.util.List;

/**
 * A device contact: its names and phone numbers. The id is null until the contact is created.
 */
public class Contact {

    /**
     * ContactManager.createContact never reads this value; updateContact uses it to find the raw
     * contact to rewrite.
     */
    @Nullable
    private final String mId;
    private final String mFirstName;
    private final String mLastName;
    private final List<String> mPhoneNumbers;

    public Contact(@Nullable final String id, final String firstName, final String lastName,
                   final List<String> phoneNumbers) {
        mId = id;
        mFirstName = firstName;
        mLastName = lastName;
        mPhoneNumbers = phoneNumbers;
    }

    @Nullable
    public String getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public List<String> getPhoneNumbers() {
        return mPhoneNumbers;
    }
}
