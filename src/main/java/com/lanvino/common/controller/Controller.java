/*
 * Builds one SettingsCtrl from the context when constructed and always returns that same instance,
 * so every caller shares one settings object.
 */
package com.lanvino.common.controller;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.SettingsCtrl;

public class Controller implements IController {

    @NonNull
    private final SettingsCtrl mSettingsCtrl;

    public Controller(@NonNull final Context context) {
        mSettingsCtrl = new SettingsCtrl(context);
    }

    @Override
    public SettingsCtrl getSettingsCtrl() {
        return mSettingsCtrl;
    }
}
