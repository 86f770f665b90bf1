/*
 * Pairs each sort key with the int 1 or 2, so a stored or device setting value maps to a constant.
 */
package com.lanvino.common.controller.contacts;

/**
 * Which name contacts are sorted by, with the raw value the system setting uses.
 */
public enum ContactsSortBy {
    FirstName(1),
    LastName(2);

    private final int mRawValue;

    ContactsSortBy(final int rawValue) {
        mRawValue = rawValue;
    }

    public int getRawValue() {
        return mRawValue;
    }
}
