/*
 * Runs the contacts library the way an app would, under Robolectric. It first sets up the host
 * side: a stub contacts provider, both contact permissions and the device's name order. It then
 * creates a ContactsApi, prints every change it emits, and creates, counts, fetches, updates and
 * removes contacts through it. Each call blocks until its reactive result arrives, so the printed
 * lines follow the order of the calls.
 */
package com.lanvino.common.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.ContactsApi;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.stubs.ContactsProviderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Uses the library as an app would, under Robolectric: mvn -B -q test -Dtest=ContactsExample
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsExample {

    @Test
    public void run() {
        // The host's part: the contacts provider, the user's grants and the device's contact order.
        final Application app = RuntimeEnvironment.getApplication();
        // Registers the stub under the contacts authority, so every resolver call the library
        // makes reaches it.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        // By ContactNamesArrangement, 2 is LastNameThenFirstName; by ContactsSortBy, 1 sorts by
        // FirstName. Both are written before the api is created, because the tests show the api
        // copies the device order into its settings when it is created.
        Settings.System.putInt(app.getContentResolver(), "android.contacts.DISPLAY_ORDER", 2);
        Settings.System.putInt(app.getContentResolver(), "android.contacts.SORT_ORDER", 1);

        final ContactsApi api = ContactsApi.create(app, new Controller(app));
        // The library's own writes emit the touched contact's uri; other provider changes emit
        // Contacts.CONTENT_URI.
        api.getObservable().subscribe(uri -> System.out.println("changed: " + uri));

        // The id is null because the provider assigns it on creation; blockingGet returns the new
        // contact id.
        final String ada = api.createContact(new Contact(null, "Ada", "Lovelace",
                Arrays.asList("+44 20 7946 0001"))).blockingGet();
        final String alan = api.createContact(new Contact(null, "Alan", "Turing",
                Arrays.asList("+44 20 7946 0002", "+44 20 7946 0003"))).blockingGet();
        System.out.println("created: " + ada + ", " + alan);
        System.out.println("count: " + api.count().blockingGet());

        // Reads the name row and both phone rows of Alan back by contact id; the count before this
        // prints 2.
        final Contact fetched = api.getContact().id(alan).build().fetch().blockingGet();
        System.out.println("fetched: " + fetched.getFirstName() + " " + fetched.getLastName()
                + " " + fetched.getPhoneNumbers());

        // Keeps Ada's id but replaces her last name and her single number; the value printed is
        // that id.
        System.out.println("updated: " + api.updateContact(new Contact(ada, "Ada", "King",
                Arrays.asList("+44 20 7946 0004"))).blockingGet());
        final Contact updated = api.getContact().id(ada).build().fetch().blockingGet();
        System.out.println("after update: " + updated.getFirstName() + " " + updated.getLastName()
                + " " + updated.getPhoneNumbers());

        // blockingAwait rethrows the error when nothing was deleted; the count printed next is 1.
        api.removeContact(alan).blockingAwait();
        System.out.println("removed: " + alan + "; count: " + api.count().blockingGet());
        System.out.println("READ_CONTACTS granted: "
                + PermissionHandler.checkPermission(app, Manifest.permission.READ_CONTACTS));

        // Runs the work posted to the main looper, such as pending change callbacks, before
        // destroy completes the stream.
        shadowOf(Looper.getMainLooper()).idle();
        api.destroy();
    }
}
