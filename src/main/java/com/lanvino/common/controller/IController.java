/*
 * Lets callers reach the settings controller without depending on Controller itself.
 */
package com.lanvino.common.controller;

import com.lanvino.common.controller.settings.SettingsCtrl;

public interface IController {

    SettingsCtrl getSettingsCtrl();
}
