/*
 * Public entry to the device contacts. create returns ContactsApiImpl bound to the context and
 * controller. As ContactsApiTest shows, count fails without READ_CONTACTS, the change stream
 * carries both the api's own writes and other provider changes, and destroy ends that stream.
 */
package com.lanvino.common.controller.contacts.local;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.IController;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

/**
 * The device contacts, as the app sees them.
 */
public interface ContactsApi {

    static ContactsApi create(@NonNull final Context context, @NonNull final IController controller) {
        return new ContactsApiImpl(context, controller);
    }

    Single<Integer> count();

    Observable<Uri> getObservable();

    ContactFetcher.Builder getContact();

    Single<String> createContact(@NonNull Contact contact);

    Single<String> updateContact(@NonNull Contact contact);

    Completable removeContact(@NonNull String id);

    /**
     * ContactsApiTest shows watching starts only after a grant result for a request code the api
     * accepts.
     */
    void permissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);

    void destroy();
}
