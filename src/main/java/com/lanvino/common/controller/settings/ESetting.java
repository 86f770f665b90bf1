/*
 * Each constant's name is its SharedPreferences key. Its default is a Boolean or an Integer, which
 * Settings casts to, so reading a setting with the other getter throws ClassCastException.
 */
package com.lanvino.common.controller.settings;

/**
 * The app's settings, each with its default value.
 */
public enum ESetting {
    ContactPermissionNeverAsk(false),
    ContactDisplayOrder(1),
    ContactSortOrder(1),
    EnableContactOrderButtons(false);

    private final Object mDefaultValue;

    ESetting(final Object defaultValue) {
        mDefaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return mDefaultValue;
    }
}
