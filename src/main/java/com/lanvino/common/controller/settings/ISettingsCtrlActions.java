/*
 * The int reads and the int and boolean writes that Settings implements; boolean reads are not
 * part of it.
 */
package com.lanvino.common.controller.settings;

public interface ISettingsCtrlActions {

    int getInt(ESetting setting);

    void set(ESetting setting, int value);

    void set(ESetting setting, boolean value);
}
