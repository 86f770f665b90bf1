/*
 * Receives a permission, its request code and a log string. PermissionHandlerTest shows notify
 * delivers it on the main looper, to the last attached observer of each class.
 */
package com.lanvino.common.observers;

public interface IPermissionObserver {

    void onPermissionRequest(String permission, int requestCode, String pmLog);
}
