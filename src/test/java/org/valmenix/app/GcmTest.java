/*
 * Drives push handling end to end under Robolectric. push builds a RECEIVE broadcast, idles the
 * main looper so the receiver runs, takes the wakeful service start it recorded and runs
 * GcmIntentService on that intent in the test thread. Each test then checks what the handler left
 * behind: rows in the database, posted notifications and the queue of started services. setUp
 * empties the tables so counts start at zero, and tearDown leaves the rest of the cleanup to
 * TestSupport.resetApp.
 */
package org.valmenix.app;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valmenix.app.db.CupboardHelper;
import org.valmenix.app.db.DataBaseHelper;
import org.valmenix.app.db.models.VoiceMessage;
import org.valmenix.app.gcm.GcmIntentService;
import org.valmenix.app.services.DownloadService;
import org.valmenix.app.ui.activities.MessagesListActivity;

/**
 * Job 11: push messages arrive as RECEIVE broadcasts and reach GcmIntentService.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The row counts below assume an empty database, so anything stored earlier is removed
        // first.
        DataBaseHelper.getInstance().clearTables();
    }

    @After
    public void tearDown() {
        TestSupport.resetApp();
    }

    /**
     * Sends the broadcast as GCM would and runs the service that the receiver starts.
     */
    private void push(String id, String time) {
        // The message's name is checked later as the stored name; url and desc ride along as the
        // other extras.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("org.valmenix.app")
                .putExtra("name", "Noon.mp3")
                .putExtra("url", "http://audio.example/Noon.mp3")
                .putExtra("desc", "Noon message");
        // A null id leaves the extra out entirely, which is a different case from the empty string
        // tried below.
        if (id != null) {
            intent.putExtra("id", id);
        }
        intent.putExtra("time", time);
        app.sendBroadcast(intent);
        // Idling delivers the queued broadcast; the receiver only records a service start, which
        // Robolectric does not run by itself.
        shadowOf(Looper.getMainLooper()).idle();

        // The receiver must have addressed the intent to GcmIntentService; handleIntent then
        // processes it synchronously on the test thread.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
    }

    /**
     * Selects rows by the text stored in the type column, so "General" and "Scheduled" separate
     * the two kinds.
     */
    private static List<VoiceMessage> storedOfType(String type) {
        return cupboard().withDatabase(DataBaseHelper.getInstance().getDatabase()).query(VoiceMessage.class)
                .withSelection("type = ?", type).list();
    }

    @Test
    public void generalMessageIsStoredAndAnnounced() {
        // Id "1" yields a General message, which is stored and announced with a notification.
        push("1", "1700000000");

        List<VoiceMessage> stored = storedOfType("General");
        assertEquals(1, stored.size());
        assertEquals("Noon.mp3", stored.get(0).getName());
        // The time extra is in seconds: 1700000000 comes back as a play time of 1700000000000
        // milliseconds.
        assertEquals(1700000000000L, stored.get(0).getPlayTime());

        // Exactly one notification is posted, and tapping it opens MessagesListActivity.
        List<Notification> notifications =
                shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("JaiGuruDev: New Message", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MessagesListActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void scheduledMessageIsStoredAndDownloaded() {
        // Id "2" yields a Scheduled message, which is stored and also handed to DownloadService
        // under the voiceMessage extra.
        push("2", "1700000000");

        assertEquals(1, storedOfType("Scheduled").size());
        // push already took the GcmIntentService start, so the next started service is the
        // download.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals("Noon.mp3", ((VoiceMessage) download.getParcelableExtra("voiceMessage")).getName());
    }

    @Test
    public void missingOrUnknownIdOrANonDigitTimeStoresNothing() {
        // All five pushes must be rejected: no id, an empty id, ids other than 1 or 2, and a time
        // containing non-digits.
        push(null, "1700000000");
        push("", "1700000000");
        push("7", "1700000000");
        push("x1", "1700000000");
        push("1", "17:00");

        // Nothing stored and no service started beyond the five consumed by push shows no rejected
        // message reached the database or a download.
        assertTrue(CupboardHelper.getAll(VoiceMessage.class).isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

}
