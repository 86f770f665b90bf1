/*
 * Static helpers for Android runtime permissions: grant checks for one or many permissions, a
 * persisted "never ask again" flag, and a main-thread broadcast to permission observers.
 * READ_CONTACTS and WRITE_CONTACTS both map to the single ContactPermissionNeverAsk setting, so
 * saving or clearing the flag for one affects the other. Any other permission maps to no setting,
 * so the setting methods do nothing for it and isPermissionNeverAskChecked returns false.
 * savePermissionSetting writes the flag after a request, setPermissionSetting clears it once the
 * permission is granted, and isPermissionNeverAskChecked reads it together with the current
 * rationale state.
 */
package com.lanvino.common.permission;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.observers.IPermissionObserver;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.util.SyncObservableDelegate;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

public class PermissionHandler {

    private static final String TAG = "PermissionHandler";

    /**
     * One static list shared across the process. attachObserver and detachObserver change it, and
     * notify() walks it.
     */
    private static SyncObservableDelegate<IPermissionObserver> observers = new SyncObservableDelegate<>();

    /**
     * Use this to check if any of the selected permissions is denied. For optimization reasons, we
     * suggest to mind the preceding API call (checkPermission)
     * @param context An application context
     * @return List of the permissions that have not been granted
     */
    @TargetApi(Build.VERSION_CODES.M)
    @CheckResult
    public static List<String> checkMultiplePermissions(@NonNull final Context context,
                @Size(min = 2) final String[] permissions) {
        // Example: for {READ_CONTACTS, CAMERA} with only CAMERA granted, the result is
        // [READ_CONTACTS]. An empty list means all were granted, and the order follows the input
        // array.
        final List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (!checkPermission(context, permission)) {
                deniedPermissions.add(permission);
            }
        }

        return deniedPermissions;
    }

    /**
     * Uses ContextCompat to validate the permission level for the requested permission
     * @param context An application context
     * @param permission A permission defined in the Manifest
     * @return A boolean true if the permission granted, false if denied
     */
    @CheckResult
    public static boolean checkPermission(@NonNull final Context context,
                @NonNull final String permission) {
        int permissionState = ContextCompat.checkSelfPermission(context,
                permission);
        // Any state other than granted counts as denied.
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    public static void setPermissionSetting(@NonNull final Context context, @NonNull final String permission,
                @NonNull final Settings settings) {

        final ESetting setting = matchPermissionWithSetting(permission);
        if (setting != null) {
            // The flag is cleared only on a grant. A denied permission leaves the stored flag as
            // it was.
            if (ContextCompat.checkSelfPermission(context, permission)
                    == PackageManager.PERMISSION_GRANTED) {
                settings.set(setting, false);
            }
        }
    }

    public static void attachObserver(IPermissionObserver observer) {
        observers.attachWeakObserver(observer);
    }

    public static void detachObserver(IPermissionObserver observer) {
        observers.detachObserver(observer);
    }

    @SuppressLint({"RxLeakedSubscription", "RxSubscribeOnError"})
    public static void notify(String permission, int requestCode, String pmLog) {
        // subscribeOn schedules the lambda on the main thread, so observers are called there.
        // notify() returns without waiting for them.
        Completable.fromAction(() -> {
            observers.notifyObserverUniqueClass(observer ->
                    observer.onPermissionRequest(permission, requestCode, pmLog));
        }).subscribeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    public static boolean isPermissionNeverAskChecked(AbstractActivity abstractActivity,
                                                      String permission) {
        boolean never = false;
        ESetting setting = matchPermissionWithSetting(permission);
        if (setting != null) {
            // The stored flag counts only while the system would also not show a rationale.
            // Example: flag true with rationale false gives true, and flag true with rationale
            // true gives false.
            never = Settings.get(abstractActivity.getApplicationContext()).getBool(setting);
            boolean show = ActivityCompat
                    .shouldShowRequestPermissionRationale(abstractActivity, permission);
            if (never && !show) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * If one of permissions from group is "Never ask again" - all permission from group should be "Never ask again"
     */
    private static boolean matchPermissionWithGroup(AbstractActivity abstractActivity,
                                                    String permission) {
        // Starts at true and ANDs the rationale result of each group member. For READ_CONTACTS it
        // is true only when a rationale would be shown for both contact permissions. A permission
        // outside the switch leaves it true.
        boolean groupMatch = true;
        switch (permission) {
            case Manifest.permission.READ_CONTACTS:
                ArrayList<String> permissions = getGroupItems(permission);
                for (String item : permissions) {
                    groupMatch = groupMatch && ActivityCompat
                            .shouldShowRequestPermissionRationale(abstractActivity, item);
                }
                break;

            case Manifest.permission.WRITE_CONTACTS:
                permissions = getGroupItems(permission);
                for (String item : permissions) {
                    groupMatch = groupMatch && ActivityCompat
                            .shouldShowRequestPermissionRationale(abstractActivity, item);
                }
                break;
        }
        return groupMatch;
    }

    private static ArrayList<String> getGroupItems(String permission) {
        // Puts the requested permission first, then its contact partner. Any other permission gets
        // an empty list.
        ArrayList<String> permissions = new ArrayList<>();

        switch (permission) {
            case Manifest.permission.READ_CONTACTS:
                permissions.add(permission);
                permissions.add(Manifest.permission.WRITE_CONTACTS);
                break;

            case Manifest.permission.WRITE_CONTACTS:
                permissions.add(permission);
                permissions.add(Manifest.permission.READ_CONTACTS);
                break;
        }
        return permissions;
    }

    @Nullable
    private static ESetting matchPermissionWithSetting(String permission) {
        ESetting setting = null;
        switch (permission) {
            case Manifest.permission.READ_CONTACTS:
            case Manifest.permission.WRITE_CONTACTS:
                setting = ESetting.ContactPermissionNeverAsk;
                break;
        }
        return setting;
    }

    public static void savePermissionSetting(Activity activity, String permission, boolean isDenied,
                                             @NonNull final Settings settings) {
        // Example: a denial with no rationale, as after a "Don't ask again" denial, stores true. A
        // grant (isDenied false) stores false, which clears the flag.
        boolean neverAskState = !ActivityCompat
                .shouldShowRequestPermissionRationale(activity, permission) && isDenied;

        final ESetting setting = matchPermissionWithSetting(permission);
        if (setting != null) {
            settings.set(setting, neverAskState);
        }
    }

}
