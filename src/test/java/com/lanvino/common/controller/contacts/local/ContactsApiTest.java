/*
 * Exercises ContactsApi end to end under Robolectric, against ContactsProviderStub and the app's
 * Settings. The cases cover copying the device name order at creation, creating, fetching,
 * updating and removing contacts, and the READ_CONTACTS check on count. They also check what the
 * change stream emits, that destroy ends it, that only some permission results start watching, and
 * that two emissions never overlap in a subscriber.
 */
package com.lanvino.common.controller.contacts.local;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings.System;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.permission.PermissionRequestCode;
import com.lanvino.common.stubs.ContactsProviderStub;

import io.reactivex.observers.TestObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ContactsApiTest {

    /**
     * Both contact permissions: granted in setUp and passed as the permissions of each
     * permissionsResult call.
     */
    private static final String[] CONTACTS = {READ_CONTACTS, WRITE_CONTACTS};
    /**
     * A single grant result for the permissionsResult calls that should start watching.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};

    private Application mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Registered again for each test, so every api call reaches the stub through the resolver.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        // Most tests start with both permissions granted; the permission tests deny them again
        // themselves.
        shadowOf(mContext).grantPermissions(CONTACTS);
    }

    private ContactsApi createApi() {
        // Each call builds its own Controller. All Settings instances read one preferences file,
        // so the test's Settings sees what the api stored.
        return ContactsApi.create(mContext, new Controller(mContext));
    }

    private static Contact contact(String id, String first, String last, String... numbers) {
        return new Contact(id, first, last, Arrays.asList(numbers));
    }

    /**
     * The uri the stream emits when the api itself writes a contact; for id "5" it ends in
     * /contacts/5.
     */
    private static Uri contactUri(String id) {
        return ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(id));
    }

    private void changeContactsElsewhere() {
        // Writes through the resolver directly, not through the api, so the api sees the change
        // only as a provider notification.
        mContext.getContentResolver().insert(RawContacts.CONTENT_URI, new ContentValues());
        // Idling the main looper delivers the pending change, after which the stream carries
        // Contacts.CONTENT_URI.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startTakesValidDeviceOrder() {
        // 2 is a valid value of both ContactNamesArrangement and ContactsSortBy, so both are
        // expected to be copied and the order buttons to stay disabled.
        System.putInt(mContext.getContentResolver(), "android.contacts.DISPLAY_ORDER", 2);
        System.putInt(mContext.getContentResolver(), "android.contacts.SORT_ORDER", 2);
        createApi();

        final Settings settings = Settings.get(mContext);
        assertEquals(2, settings.getInt(ESetting.ContactDisplayOrder));
        assertEquals(2, settings.getInt(ESetting.ContactSortOrder));
        assertFalse(settings.getBool(ESetting.EnableContactOrderButtons));
    }

    @Test
    public void startKeepsStoredOrderWhenDeviceOrderIsMissingOrInvalid() {
        final Settings settings = Settings.get(mContext);
        // Stores a display order first, to see whether creation replaces it.
        settings.set(ESetting.ContactDisplayOrder, 2);
        // Only the display order is set on the device and the sort order is absent. The stored 2
        // is expected to survive and the order buttons to be enabled.
        System.putInt(mContext.getContentResolver(), "android.contacts.DISPLAY_ORDER", 1);
        createApi();
        assertEquals(2, settings.getInt(ESetting.ContactDisplayOrder));
        assertTrue(settings.getBool(ESetting.EnableContactOrderButtons));

        // The flag is cleared first, so the next assertTrue proves the second creation sets it
        // again.
        settings.set(ESetting.EnableContactOrderButtons, false);
        // 3 matches no ContactsSortBy value, so the stored display order stays 2 and the sort
        // order keeps its default of 1.
        System.putInt(mContext.getContentResolver(), "android.contacts.SORT_ORDER", 3);
        createApi();
        assertEquals(2, settings.getInt(ESetting.ContactDisplayOrder));
        assertEquals(1, settings.getInt(ESetting.ContactSortOrder));
        assertTrue(settings.getBool(ESetting.EnableContactOrderButtons));
    }

    @Test
    public void countNeedsReadContacts() {
        final ContactsApi api = createApi();
        api.createContact(contact(null, "Ada", "Lovelace", "111")).test().assertNoErrors();
        // No numbers are passed, so the varargs give an empty list and only a name row is written.
        api.createContact(contact(null, "Alan", "Turing")).test().assertNoErrors();
        api.count().test().assertValue(2);

        // Denied after the api exists, so the failure shows count checks READ_CONTACTS on each
        // call, not only when the api was created.
        shadowOf(mContext).denyPermissions(READ_CONTACTS);
        api.count().test().assertError(Exception.class);
    }

    @Test
    public void createdContactIsEmittedAndFetched() {
        final ContactsApi api = createApi();
        // Subscribed before the create so its emission is caught; the looper is not idled, so the
        // one value checked comes from the create itself.
        final TestObserver<Uri> changes = api.getObservable().test();
        final String id = api.createContact(contact(null, "Ada", "Lovelace", "111", "222"))
                .blockingGet();

        changes.assertValue(contactUri(id));
        final Contact fetched = api.getContact().id(id).build().fetch().blockingGet();
        assertEquals(id, fetched.getId());
        assertEquals("Ada", fetched.getFirstName());
        assertEquals("Lovelace", fetched.getLastName());
        assertEquals(Arrays.asList("111", "222"), fetched.getPhoneNumbers());
        // An id the stub never issued has no data rows, so fetch fails with its not-found error.
        api.getContact().id("999").build().fetch().test().assertError(Exception.class);
    }

    @Test
    public void updateReplacesNamesAndNumbers() {
        final ContactsApi api = createApi();
        final String id = api.createContact(contact(null, "Ada", "Byron", "111")).blockingGet();
        // Subscribed after the create, so the single value expected is the update's.
        final TestObserver<Uri> changes = api.getObservable().test();

        api.updateContact(contact(id, "Ada", "Lovelace", "333")).test().assertValue(id);
        changes.assertValue(contactUri(id));
        final Contact fetched = api.getContact().id(id).build().fetch().blockingGet();
        assertEquals("Lovelace", fetched.getLastName());
        assertEquals(Collections.singletonList("333"), fetched.getPhoneNumbers());

        // No raw contact has contact id 999, so ContactManager finds nothing and the api surfaces
        // that as an error.
        api.updateContact(contact("999", "No", "One")).test().assertError(Exception.class);
    }

    @Test
    public void removeDeletesTheContact() {
        final ContactsApi api = createApi();
        final String id = api.createContact(contact(null, "Ada", "Lovelace", "111")).blockingGet();
        final TestObserver<Uri> changes = api.getObservable().test();

        api.removeContact(id).test().assertComplete();
        // A removal emits the removed contact's uri, like a create or update does.
        changes.assertValue(contactUri(id));
        api.count().test().assertValue(0);
        api.getContact().id(id).build().fetch().test().assertError(Exception.class);

        // Nothing is left to delete, so the second removal must fail rather than complete.
        api.removeContact(id).test().assertError(Exception.class);
    }

    @Test
    public void providerChangesReachTheStreamUntilDestroy() {
        final ContactsApi api = createApi();
        final TestObserver<Uri> changes = api.getObservable().test();
        changeContactsElsewhere();
        changes.assertValue(Contacts.CONTENT_URI);

        // destroy must complete the stream and unregister the api's observer on
        // Contacts.CONTENT_URI, as the shadow resolver reports.
        api.destroy();
        changes.assertComplete();
        assertTrue(shadowOf(mContext.getContentResolver())
                .getContentObservers(Contacts.CONTENT_URI).isEmpty());
    }

    @Test
    public void watchingStartsOnlyAfterAGrantForAListedCode() {
        // Denied before creation so the api starts without watching. It is granted back before the
        // results, so only the permissionsResult calls decide whether watching starts.
        shadowOf(mContext).denyPermissions(READ_CONTACTS);
        final ContactsApi api = createApi();
        final TestObserver<Uri> changes = api.getObservable().test();
        shadowOf(mContext).grantPermissions(READ_CONTACTS);

        // An empty result array, a denial and a grant for an unrelated request code must all leave
        // watching off, so the change below emits nothing.
        api.permissionsResult(PermissionRequestCode.CP_PERMISSION_INIT_CONTACTS, CONTACTS, new int[0]);
        api.permissionsResult(PermissionRequestCode.CP_PERMISSION_INIT_CONTACTS, CONTACTS,
                new int[]{PackageManager.PERMISSION_DENIED});
        api.permissionsResult(PermissionRequestCode.CP_PERMISSION_CAMERA, CONTACTS, GRANTED);
        changeContactsElsewhere();
        changes.assertNoValues();

        // A grant for this request code starts watching, so the next outside change reaches the
        // stream.
        api.permissionsResult(PermissionRequestCode.CP_PERMISSION_ADD_CONTACT_FROM_CALLLOG_LIST,
                CONTACTS, GRANTED);
        changeContactsElsewhere();
        changes.assertValue(Contacts.CONTENT_URI);
    }

    @Test
    public void localSaveAndProviderChangeAreNotEmittedConcurrently() throws Exception {
        final ContactsApi api = createApi();
        // saveEmitting opens once the subscriber is inside the save's emission; providerChanged
        // holds it there until the main thread has caused a provider change.
        final CountDownLatch saveEmitting = new CountDownLatch(1);
        final CountDownLatch providerChanged = new CountDownLatch(1);
        final AtomicInteger inside = new AtomicInteger();
        final AtomicInteger overlaps = new AtomicInteger();
        final List<Uri> received = new CopyOnWriteArrayList<>();
        // inside counts callers currently in the subscriber, and any entry while another is inside
        // adds to overlaps. A uri other than Contacts.CONTENT_URI is the save's own emission,
        // which waits here for the provider change. The 5 second waits stop a hang if the other
        // side never arrives.
        api.getObservable().subscribe(uri -> {
            if (inside.incrementAndGet() > 1) {
                overlaps.incrementAndGet();
            }
            received.add(uri);
            if (!uri.equals(Contacts.CONTENT_URI)) {
                saveEmitting.countDown();
                providerChanged.await(5, TimeUnit.SECONDS);
            }
            inside.decrementAndGet();
        });

        // The save runs on another thread, so the main thread is free to cause a provider change
        // while the save's emission is still blocked.
        final Thread saver = new Thread(() ->
                api.createContact(contact(null, "Ada", "Lovelace")).blockingGet());
        saver.start();
        assertTrue(saveEmitting.await(5, TimeUnit.SECONDS));
        // Happens while the save's emission is still inside the subscriber, so an unserialized
        // stream would enter the subscriber a second time.
        changeContactsElsewhere();
        providerChanged.countDown();
        saver.join();

        // No overlap, and the provider's uri arriving last shows it was delivered only after the
        // save's emission had returned.
        assertEquals(0, overlaps.get());
        assertEquals(Contacts.CONTENT_URI, received.get(received.size() - 1));
    }
}
