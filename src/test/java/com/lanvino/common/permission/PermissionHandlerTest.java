/*
 * Checks PermissionHandler under Robolectric: which permissions count as denied, and when
 * ContactPermissionNeverAsk is stored, read or cleared. It also checks which attached observer
 * receives notify, and that notify delivers only after the main looper runs. Every test uses the
 * real Settings, so the flag is read back as stored.
 */
package com.lanvino.common.permission;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.observers.IPermissionObserver;
import com.lanvino.common.uiframework.activities.AbstractActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHandlerTest {

    /**
     * Static so Robolectric can build it without an enclosing test instance, giving
     * PermissionHandler a real AbstractActivity.
     */
    public static class TestActivity extends AbstractActivity {
    }

    static class RecordingObserver implements IPermissionObserver {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onPermissionRequest(String permission, int requestCode, String pmLog) {
            // Records each call as one string, permission, code and log joined by spaces, so whole
            // calls compare with a single equals.
            calls.add(permission + " " + requestCode + " " + pmLog);
        }
    }

    /**
     * JUnit creates a new test instance per test, so this is fetched again for each test.
     */
    private final Application mContext = RuntimeEnvironment.getApplication();

    @Test
    public void deniedPermissionsComeInInputOrder() {
        shadowOf(mContext).grantPermissions(READ_CONTACTS);
        assertTrue(PermissionHandler.checkPermission(mContext, READ_CONTACTS));
        assertFalse(PermissionHandler.checkPermission(mContext, CAMERA));
        // Only READ_CONTACTS was granted, so the other two come back in the order they were
        // passed, not sorted.
        assertEquals(Arrays.asList(WRITE_CONTACTS, CAMERA), PermissionHandler.checkMultiplePermissions(
                mContext, new String[]{WRITE_CONTACTS, READ_CONTACTS, CAMERA}));
    }

    @Test
    public void neverAskIsStoredForAContactsDenialWithoutRationaleAndClearedByAGrant() {
        final AbstractActivity activity = Robolectric.buildActivity(TestActivity.class).get();
        final Settings settings = Settings.get(mContext);

        // WRITE_CONTACTS was denied with no rationale to show, so the flag is stored. The check
        // below finds it for READ_CONTACTS too, since both contacts permissions share one flag;
        // CAMERA does not use it.
        PermissionHandler.savePermissionSetting(activity, WRITE_CONTACTS, true, settings);
        assertTrue(settings.getBool(ESetting.ContactPermissionNeverAsk));
        assertTrue(PermissionHandler.isPermissionNeverAskChecked(activity, READ_CONTACTS));
        assertFalse(PermissionHandler.isPermissionNeverAskChecked(activity, CAMERA));

        // While READ_CONTACTS is still not granted the flag stays set; after the grant, the same
        // call clears it.
        PermissionHandler.setPermissionSetting(mContext, READ_CONTACTS, settings);
        assertTrue(settings.getBool(ESetting.ContactPermissionNeverAsk));
        shadowOf(mContext).grantPermissions(READ_CONTACTS);
        PermissionHandler.setPermissionSetting(mContext, READ_CONTACTS, settings);
        assertFalse(settings.getBool(ESetting.ContactPermissionNeverAsk));
    }

    @Test
    public void neverAskIsNotStoredForARationaleOrAnotherPermission() {
        final AbstractActivity activity = Robolectric.buildActivity(TestActivity.class).get();
        final Settings settings = Settings.get(mContext);

        // CAMERA is not a contacts permission, so nothing is stored.
        PermissionHandler.savePermissionSetting(activity, CAMERA, true, settings);
        assertFalse(settings.getBool(ESetting.ContactPermissionNeverAsk));

        // With a rationale to show, the denial is not treated as never ask again, and the flag
        // stays false.
        shadowOf(mContext.getPackageManager()).setShouldShowRequestPermissionRationale(READ_CONTACTS, true);
        PermissionHandler.savePermissionSetting(activity, READ_CONTACTS, true, settings);
        assertFalse(settings.getBool(ESetting.ContactPermissionNeverAsk));

        // Even with the flag stored directly, a rationale still showing makes the never-ask check
        // report false.
        settings.set(ESetting.ContactPermissionNeverAsk, true);
        assertFalse(PermissionHandler.isPermissionNeverAskChecked(activity, READ_CONTACTS));
    }

    @Test
    public void notifyReachesTheLastObserverOfEachClassOnTheMainThread() {
        final RecordingObserver first = new RecordingObserver();
        final RecordingObserver last = new RecordingObserver();
        // An anonymous subclass has its own class, so detaching it is what keeps it from being
        // notified, not the one-per-class rule.
        final RecordingObserver detached = new RecordingObserver() {
        };
        PermissionHandler.attachObserver(first);
        PermissionHandler.attachObserver(last);
        PermissionHandler.attachObserver(detached);
        PermissionHandler.detachObserver(detached);

        PermissionHandler.notify(READ_CONTACTS, 103, "log");
        // Nothing arrives before the main looper runs, so notify posts the delivery to it.
        assertTrue(last.calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        // first has the same class as last but was attached earlier, so only last receives the
        // call.
        assertTrue(first.calls.isEmpty());
        assertTrue(detached.calls.isEmpty());
        assertEquals(Arrays.asList(READ_CONTACTS + " 103 log"), last.calls);
    }
}
