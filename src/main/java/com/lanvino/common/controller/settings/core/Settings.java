/*
 * Reads and writes ESetting values in one private SharedPreferences file per application package.
 * Values are keyed by the constant's name, and a key never stored reads as the constant's default.
 * Every instance opens the same file, so values written through one instance are seen by the
 * others.
 */
package com.lanvino.common.controller.settings.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;

/**
 * Settings persisted in the application's SharedPreferences under each setting's name. A setting
 * that was never stored reads as its default.
 */
public class Settings implements ISettingsCtrlActions {

    private final SharedPreferences mPreferences;

    private Settings(@NonNull final Context context) {
        // The application context is used, and the file is named after the package, so instances
        // from any context share one file. This is why tests can create their own Settings and
        // read what the api wrote.
        mPreferences = context.getApplicationContext()
                .getSharedPreferences(context.getPackageName() + "_settings", Context.MODE_PRIVATE);
    }

    /**
     * Returns a new object on each call; all of them read and write the same preferences.
     */
    public static Settings get(@NonNull final Context context) {
        return new Settings(context);
    }

    public boolean getBool(final ESetting setting) {
        // The default is cast to Boolean, so calling this on an int setting such as
        // ContactDisplayOrder throws ClassCastException.
        return mPreferences.getBoolean(setting.name(), (Boolean) setting.getDefaultValue());
    }

    @Override
    public int getInt(final ESetting setting) {
        return mPreferences.getInt(setting.name(), (Integer) setting.getDefaultValue());
    }

    @Override
    public void set(final ESetting setting, final int value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after sees the new value.
        mPreferences.edit().putInt(setting.name(), value).apply();
    }

    @Override
    public void set(final ESetting setting, final boolean value) {
        mPreferences.edit().putBoolean(setting.name(), value).apply();
    }
}
