/*
 * Tests the registration screen under Robolectric against a local HTTP server that records each
 * registration's query fields. Each test gets a new StandInBackend on a free port, and
 * RetrofitService's endpoint system property is pointed at it; afterwards the server is stopped
 * and the app's singletons and files are reset. Most tests first launch RegistrationActivity and
 * wait for a background task to store a device id. They then fill the form, click register and
 * drive the main looper until the asynchronous outcome shows in toasts, dialogs, preferences, the
 * recorded fields or the next started activity.
 */
package org.valmenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.valmenix.app.global.AppConstants;
import org.valmenix.app.retrofit.RetrofitService;
import org.valmenix.app.ui.activities.MessagesListActivity;
import org.valmenix.app.ui.activities.RegistrationActivity;
import org.valmenix.app.utils.PreferenceHelper;
import org.valmenix.stubs.StandInBackend;

/**
 * Jobs 2 (register) and 3 (return visit), against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInBackend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, so tests never clash over a fixed one; files would
        // be served from the per-test temporary folder.
        backend = new StandInBackend(0, folder.getRoot());
        // Set before any activity is built, so the request goes to this test's server.
        System.setProperty(RetrofitService.KEY_ENDPOINT, backend.getUrl());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
        // Closes the database, clears the static singletons and deletes JGD_DIR, so the next test
        // starts as a fresh install.
        TestSupport.resetApp();
    }

    private RegistrationActivity launchWithDeviceId() throws InterruptedException {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // The id comes from another thread, so idleUntil runs the main looper up to 200 times with
        // 25 ms sleeps, about 5 seconds, until it is stored.
        TestSupport.idleUntil(() -> !PreferenceHelper.getGcmRegId().isEmpty());
        return activity;
    }

    private static EditText fill(RegistrationActivity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.setText(text);
        return field;
    }

    /**
     * Phone is a parameter so tests can vary its length; the other four fields always get valid
     * values.
     */
    private void fillAll(RegistrationActivity activity, String phone) {
        fill(activity, R.id.REG_name_edt, "Asha Rao");
        fill(activity, R.id.REG_email_edt, "asha@example.org");
        fill(activity, R.id.REG_phone_edt, phone);
        fill(activity, R.id.REG_city_edt, "Pune");
        fill(activity, R.id.REG_state_edt, "Maharashtra");
    }

    @Test
    public void newUserGetsADeviceIdAndRegistersWithTheBackend() throws Exception {
        RegistrationActivity activity = launchWithDeviceId();
        String deviceId = PreferenceHelper.getGcmRegId();
        assertFalse(deviceId.isEmpty());
        assertEquals(1, PreferenceHelper.getAppVersionCode());
        assertTrue(ShadowToast.showedToast("DeviceId is generated."));
        assertTrue(new File(AppConstants.JGD_DIR).isDirectory());

        fillAll(activity, "9876543210");
        activity.findViewById(R.id.REG_register_btn).performClick();
        // The progress dialog is already showing right after the click, before the request has
        // finished.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Finishing marks the success path; a failed request leaves the activity open.
        TestSupport.idleUntil(activity::isFinishing);

        // Map.equals ignores insertion order, so only keys and values are compared. Password is
        // sent empty, both type fields are "1", and DeviceToken must equal the stored device id.
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("name", "Asha Rao");
        expected.put("email", "asha@example.org");
        expected.put("password", "");
        expected.put("phoneNumber", "9876543210");
        expected.put("usertype", "1");
        expected.put("city", "Pune");
        expected.put("state", "Maharashtra");
        expected.put("DeviceType", "1");
        expected.put("DeviceToken", deviceId);
        assertEquals(1, backend.getRegistrations().size());
        assertEquals(expected, backend.getRegistrations().get(0));
        assertTrue(PreferenceHelper.isRegistered());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(MessagesListActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedRequestShowsAnErrorAndLeavesTheUserUnregistered() throws Exception {
        RegistrationActivity activity = launchWithDeviceId();
        // With the server stopped, the request cannot connect and takes the failure path.
        backend.stop();
        fillAll(activity, "9876543210");
        activity.findViewById(R.id.REG_register_btn).performClick();
        // The dismissed dialog marks that the failure has been handled.
        TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        assertEquals("Registration failed, try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceHelper.isRegistered());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void invalidFieldsShowErrorsFocusTheTopmostAndSendNothing() throws Exception {
        RegistrationActivity activity = launchWithDeviceId();
        String required = app.getString(R.string.error_field_required);
        String length = app.getString(R.string.error_phone_number_length);
        EditText name = activity.findViewById(R.id.REG_name_edt);
        EditText phone = activity.findViewById(R.id.REG_phone_edt);

        // With every field empty, all but email get the required error, so email is optional;
        // focus goes to name, the topmost invalid field.
        activity.findViewById(R.id.REG_register_btn).performClick();
        assertEquals(required, name.getError());
        assertNull(((EditText) activity.findViewById(R.id.REG_email_edt)).getError());
        assertEquals(required, phone.getError());
        assertEquals(required, ((EditText) activity.findViewById(R.id.REG_city_edt)).getError());
        assertEquals(required, ((EditText) activity.findViewById(R.id.REG_state_edt)).getError());
        assertTrue(name.isFocused());

        // Nine digits fail the length check while name now passes, so focus moves down to phone.
        fillAll(activity, "987654321");
        activity.findViewById(R.id.REG_register_btn).performClick();
        assertNull(name.getError());
        assertEquals(length, phone.getError());
        assertTrue(phone.isFocused());

        // Sixteen digits also fail; ten digits, as in the success test, pass.
        fill(activity, R.id.REG_phone_edt, "9876543210123456");
        activity.findViewById(R.id.REG_register_btn).performClick();
        assertEquals(length, phone.getError());

        // No invalid attempt ever opened a dialog or reached the server.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(backend.getRegistrations().isEmpty());
        assertFalse(PreferenceHelper.isRegistered());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void registerBeforeTheDeviceIdExistsShowsAnError() throws Exception {
        // The paused executor queues AsyncTask work without running it, so the device id is still
        // missing when register is clicked.
        PausedExecutorService gcmThread = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(gcmThread);
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        fillAll(activity, "9876543210");
        activity.findViewById(R.id.REG_register_btn).performClick();

        assertEquals(app.getString(R.string.error_getting_device_id), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Drops the queued task so it cannot run after the test.
        gcmThread.shutdownNow();
    }

    @Test
    public void registeredUserGoesStraightToTheList() {
        // With the flag set before launch, the activity forwards at once without contacting the
        // server.
        PreferenceHelper.setIsRegistered(true);
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MessagesListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

}
