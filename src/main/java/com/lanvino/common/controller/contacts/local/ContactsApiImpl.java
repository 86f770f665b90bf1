/*
 * Wraps the device contacts provider behind reactive calls that count, fetch, create, update and
 * remove contacts, and publishes the URI of each change on one shared stream. The constructor
 * first copies the system contact display and sort order into the app settings. It then registers
 * a content observer if READ_CONTACTS is already granted. A later permission grant for one of the
 * listed request codes retries that registration. Writes made here and provider notifications both
 * push URIs into the same subject, so subscribers see both kinds of change. destroy() completes
 * the stream, drops the observer and clears the shared weak context reference.
 */
package com.lanvino.common.controller.contacts.local;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contacts.ContactNamesArrangement;
import com.lanvino.common.controller.contacts.ContactsSortBy;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.permission.PermissionRequestCode;
import com.lanvino.common.util.Log;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import static android.Manifest.permission.READ_CONTACTS;

public class ContactsApiImpl implements ContactsApi {
    private static final String TAG = "ContactsApiImpl";

    /**
     * Holds the application context weakly. count() and the private helpers check it for null and
     * give up, with a log line or an error, once destroy() has cleared it or it has been
     * collected.
     */
    @NonNull
    private WeakReference<Context> mContextRef;

    @Nullable
    private ContentObserver mContactsObserver;

    /**
     * Hot stream of changed contact URIs. A PublishSubject replays nothing, so a subscriber only
     * sees changes made after it subscribes.
     */
    @NonNull
    private Subject<Uri> mBridgeObservable = PublishSubject.<Uri>create().toSerialized();

    /**
     * The context is stored first because both the settings reconciliation and the observer
     * registration read it. Storing the application context avoids keeping a shorter-lived caller
     * context alive.
     */
    ContactsApiImpl(@NonNull final Context context, @NonNull final IController controller) {
        mContextRef = new WeakReference<>(context.getApplicationContext());
        final ISettingsCtrlActions settings = controller.getSettingsCtrl().getEvents();
        updateContactOrderSettings(settings);
        registerObserver();
    }

    @Override
    @SuppressLint("MissingPermission")
    public Single<Integer> count() {
        // Nothing runs until subscription. A missing context or permission is delivered as
        // onError, not thrown at call time.
        return Single.fromCallable(() -> {
            final Context context = mContextRef.get();
            if (context == null) {
                throw new Exception("Context is null");
            }

            if (!PermissionHandler.checkPermission(context, READ_CONTACTS)) {
                throw new Exception("READ_CONTACTS permission is not granted");
            }

            // try-with-resources accepts a null resource, so a null cursor falls through to return
            // 0 without a close attempt. The query has no projection or selection, so it counts
            // every row of Contacts.CONTENT_URI the app can see.
            try (final Cursor cursor = mContextRef.get()
                    .getContentResolver().query(Contacts.CONTENT_URI, null, null, null, null)) {
                if (cursor != null) {
                    return cursor.getCount();
                }
                return 0;
            }
        });
    }

    @Override
    public Observable<Uri> getObservable() {
        return mBridgeObservable;
    }

    @Override
    public ContactFetcher.Builder getContact() {
        // Hands the builder the shared weak reference itself, not a resolved context.
        return ContactFetcher.builder(mContextRef);
    }

    @Override
    public Single<String> createContact(@NonNull final Contact contact) {
        return Single.fromCallable(() -> {
            final ContactManager contactManager = new ContactManager(mContextRef);
            // An empty id is treated as failure, and the error stops the URI from being published.
            // Example: id "57" emits Contacts.CONTENT_URI with /57 appended and returns "57".
            final String id = contactManager.createContact(contact);
            if (id.isEmpty()) {
                throw new Exception("Create contact failed");
            }

            mBridgeObservable.onNext(getContactUri(id));
            return id;
        });
    }

    @Override
    public Single<String> updateContact(@NonNull final Contact contact) {
        return Single.fromCallable(() -> {
            final ContactManager contactManager = new ContactManager(mContextRef);
            // Only a successful update publishes the contact's URI. The id returned is the one
            // already on the contact.
            if (!contactManager.updateContact(contact)) {
                throw new Exception("Update contact [id = " + contact.getId() + "] failed");
            }

            mBridgeObservable.onNext(getContactUri(contact.getId()));
            return contact.getId();
        });
    }

    @Override
    public Completable removeContact(@NonNull final String id) {
        return Completable.fromAction(() -> {
            final ContactManager contactManager = new ContactManager(mContextRef);
            // Failure surfaces as onError through the Completable, and nothing is emitted.
            if (!contactManager.removeContact(id)) {
                throw new Exception("Remove contact [id = " + id + "] failed");
            }

            mBridgeObservable.onNext(getContactUri(id));
        });
    }

    @Override
    public void permissionsResult(final int requestCode, @NonNull final String[] permissions,
                                  @NonNull final int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Reached only after a grant, so denied or cancelled requests leave no log line here.
        Log.i(TAG, "permissionsResult: " +
                "requestCode = " + requestCode
                + ", permissions = " + Arrays.toString(permissions)
                + ", grantResults = " + Arrays.toString(grantResults));

        // Only the first grant result is checked, so in a multi-permission request the first
        // permission decides. Every listed code falls through to one registration attempt, and any
        // other code changes nothing. registerObserver() re-checks READ_CONTACTS itself and
        // ignores a second registration.
        switch (requestCode) {
            case PermissionRequestCode.CP_PERMISSION_INIT_CONTACTS:

            case PermissionRequestCode.CP_PERMISSION_UPDATE_CONTACT_FROM_CALLLOG_LIST:
            case PermissionRequestCode.CP_PERMISSION_VIEW_CONTACT_FROM_CALLLOG_LIST:
            case PermissionRequestCode.CP_PERMISSION_ADD_CONTACT_FROM_CALLLOG_LIST:

            case PermissionRequestCode.CP_PERMISSION_UPDATE_CONTACT_FROM_CALLLOG_DISPLAY:
            case PermissionRequestCode.CP_PERMISSION_VIEW_CONTACT_FROM_CALLLOG_DISPLAY:
            case PermissionRequestCode.CP_PERMISSION_ADD_CONTACT_FROM_CALLLOG_DISPLAY:
            case PermissionRequestCode.CP_PERMISSION_UPDATE_CONTACT_FROM_CONVERSATIONS_LIST:

            case PermissionRequestCode.CP_PERMISSION_UPDATE_CONTACT_FROM_CONVERSATION_DISPLAY:
            case PermissionRequestCode.CP_PERMISSION_ADD_CONTACT_FROM_CONVERSATION_DISPLAY:
            case PermissionRequestCode.CP_PERMISSION_VIEW_CONTACT_FROM_CONVERSATIONS_LIST:
                registerObserver();
                break;
        }
    }

    @Override
    public void destroy() {
        // Unregistering needs the context, so the reference is cleared only afterwards. Once it is
        // cleared, count() fails with "Context is null".
        unregisterObserver();
        mContextRef.clear();
    }

    private void updateContactOrderSettings(@NonNull final ISettingsCtrlActions settings) {
        final Context context = mContextRef.get();
        if (context == null) {
            Log.e(TAG, "Context is null!");
            return;
        }

        // The stored values act as the fallback. If the first system read throws, the new values
        // stay equal to them and the comparison below finds no difference.
        final int currentDisplayOrder = settings.getInt(ESetting.ContactDisplayOrder);
        final int currentSortOrder = settings.getInt(ESetting.ContactSortOrder);

        int newDisplayOrder = currentDisplayOrder;
        int newSortOrder = currentSortOrder;

        boolean systemReadFailed = false;
        try {
            // Settings.System.getInt without a default throws SettingNotFoundException when the
            // key is absent. If only the sort key is missing, newDisplayOrder already holds the
            // system value, but the failure flag still sends the method down the fallback branch.
            newDisplayOrder = Settings.System.getInt(context.getContentResolver(), "android.contacts.DISPLAY_ORDER");
            newSortOrder = Settings.System.getInt(context.getContentResolver(), "android.contacts.SORT_ORDER");
        } catch (Exception e) {
            systemReadFailed = true;
            Log.e(TAG, "Failed to get contact system order setting - " + e);
        }

        /*
         * Contact display order valid values:
         *  - 1 = ContactNamesArrangement.FirstNameThenLastName
         *  - 2 = ContactNamesArrangement.LastNameThenFirstName
         * Contact sort order valid values:
         *  - 1 = ContactsSortBy.FirstName
         *  - 2 = ContactsSortBy.LastName
         */

        Log.i(TAG, "Display order is " + logDisplayOrder(newDisplayOrder));
        Log.i(TAG, "Sort order is " + logSortOrder(newSortOrder));

        // Both values must be in range. Example: display 2 with sort 1 is valid and gets copied,
        // while display 2 with sort 0 is invalid and nothing is copied.
        boolean contactSystemOrderValuesValid =
                (newDisplayOrder == ContactNamesArrangement.FirstNameThenLastName.getRawValue() || newDisplayOrder == ContactNamesArrangement.LastNameThenFirstName.getRawValue())
                        && (newSortOrder == ContactsSortBy.FirstName.getRawValue() || newSortOrder == ContactsSortBy.LastName.getRawValue());

        Log.i(TAG, "Order settings valid = " + contactSystemOrderValuesValid);

        // Only decides whether the old values are logged. It does not affect what is written.
        if (newDisplayOrder != currentDisplayOrder || newSortOrder != currentSortOrder) {
            Log.i(TAG, "OLD display order is " + logDisplayOrder(currentDisplayOrder));
            Log.i(TAG, "OLD sort order is " + logSortOrder(currentSortOrder));
        }

        // On a failed read or out-of-range values, the stored orders are kept and the order
        // buttons in Preferences are enabled. Otherwise the system values overwrite the stored
        // ones and the buttons flag is left as it was.
        if (systemReadFailed || !contactSystemOrderValuesValid) {
            Log.i(TAG, "Contact read system order settings failed or it have unexpected value(s) - allow User to control it in Preferences");
            settings.set(ESetting.EnableContactOrderButtons, true);
        } else {
            settings.set(ESetting.ContactDisplayOrder, newDisplayOrder);
            settings.set(ESetting.ContactSortOrder, newSortOrder);
        }
    }

    /**
     * Labels a raw order value for logging. Anything other than the two enum raw values is printed
     * with an "unexpected value" tag.
     */
    private static String logDisplayOrder(final int displayOrder) {
        if (displayOrder == ContactNamesArrangement.FirstNameThenLastName.getRawValue()) {
            return "1 (FIRST NAME FIRST)";
        } else if (displayOrder == ContactNamesArrangement.LastNameThenFirstName.getRawValue()) {
            return "2 (LAST NAME FIRST)";
        } else {
            return displayOrder + " (unexpected value)";
        }
    }

    /**
     * Same labelling as logDisplayOrder, applied to ContactsSortBy raw values.
     */
    private static String logSortOrder(final int sortOrder) {
        if (sortOrder == ContactsSortBy.FirstName.getRawValue()) {
            return "1 (BY FIRST NAME)";
        } else if (sortOrder == ContactsSortBy.LastName.getRawValue()) {
            return "2 (BY LAST NAME)";
        } else {
            return sortOrder + " (unexpected value)";
        }
    }

    @SuppressLint("MissingPermission")
    private void registerObserver() {
        final Context context = mContextRef.get();
        if (context == null) {
            Log.e(TAG, "Context is null!");
            return;
        }

        if (!PermissionHandler.checkPermission(context, READ_CONTACTS)) {
            Log.d(TAG, "READ_CONTACTS permission is not granted yet");
            return;
        }

        // Prevents double registration, since this runs from the constructor and again on each
        // matching permission result.
        if (mContactsObserver != null) {
            Log.d(TAG, "Contacts observer already registered");
            return;
        }

        // Callbacks arrive on the main thread. The subject can therefore emit from the main thread
        // and from whichever thread the Single calls run on; it is serialized for that.
        mContactsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(final boolean selfChange) {
                // The URI-less callback reports the base contacts URI, so both callbacks emit
                // through one path.
                onChange(selfChange, Contacts.CONTENT_URI);
            }

            @Override
            public void onChange(final boolean selfChange, final Uri uri) {
                mBridgeObservable.onNext(uri);
            }
        };

        // Passing false for notifyForDescendants means a notification aimed only at a URI below
        // Contacts.CONTENT_URI does not reach this observer.
        context.getContentResolver().registerContentObserver(Contacts.CONTENT_URI, false,
                mContactsObserver);
    }

    @SuppressLint("MissingPermission")
    private void unregisterObserver() {
        final Context context = mContextRef.get();
        if (context == null) {
            Log.e(TAG, "Context is null!");
            return;
        }

        // A completed subject drops later onNext calls, so nothing is emitted after this,
        // even if the observer is registered again. This step is skipped if the context is already
        // gone.
        mBridgeObservable.onComplete();

        // Clearing the field lets registerObserver() register again later.
        if (mContactsObserver != null) {
            context.getContentResolver().unregisterContentObserver(mContactsObserver);
            mContactsObserver = null;
        }
    }

    private static Uri getContactUri(@NonNull final String id) {
        // Long.valueOf throws NumberFormatException for a non-numeric id, and inside the
        // fromCallable and fromAction lambdas that becomes onError. Example: "42" gives
        // Contacts.CONTENT_URI with /42 appended.
        return ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.valueOf(id));
    }
}
