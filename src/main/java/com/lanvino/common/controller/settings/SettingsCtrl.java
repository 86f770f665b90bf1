/*
 * Builds one Settings from the context when constructed and getEvents always returns that
 * instance.
 */
package com.lanvino.common.controller.settings;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.core.Settings;

public class SettingsCtrl {

    @NonNull
    private final Settings mSettings;

    public SettingsCtrl(@NonNull final Context context) {
        mSettings = Settings.get(context);
    }

    public Settings getEvents() {
        return mSettings;
    }
}
