/*
 * Pairs each name arrangement with the int 1 or 2, so a stored or device setting value can be
 * matched to a constant.
 */
package com.lanvino.common.controller.contacts;

/**
 * How a contact's name is displayed, with the raw value the system setting uses.
 */
public enum ContactNamesArrangement {
    FirstNameThenLastName(1),
    LastNameThenFirstName(2);

    private final int mRawValue;

    ContactNamesArrangement(final int rawValue) {
        mRawValue = rawValue;
    }

    public int getRawValue() {
        return mRawValue;
    }
}
