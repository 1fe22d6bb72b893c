/*
 * Tests app start and the database helpers. Robolectric builds MyApp for each test, and its start
 * seeds exactly one VoiceMessage. The tests count rows on top of that seeded row: one insert gives
 * two rows. TestSupport.resetApp drops the database and preference singletons after each test, so
 * each one sees a new seed.
 */
package org.valmenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valmenix.app.db.CupboardHelper;
import org.valmenix.app.db.DataBaseHelper;
import org.valmenix.app.db.models.VoiceMessage;
import org.valmenix.app.global.MyApp;
import org.valmenix.app.ui.activities.RegistrationActivity;
import org.valmenix.app.utils.PreferenceHelper;

/**
 * Job 1 (start) and job 12 (database calls).
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndDatabaseTest {

    @After
    public void tearDown() {
        TestSupport.resetApp();
    }

    @Test
    public void startSeedsTheMorningMessageAndOpensRegistration() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApp);

        List<VoiceMessage> messages = CupboardHelper.getAll(VoiceMessage.class);
        assertEquals(1, messages.size());
        VoiceMessage seeded = messages.get(0);
        assertEquals("Morning-Daily.MP3", seeded.getName());
        // The seed is dated two days back at 04:00:00. Only day of year is compared, so a run on
        // the 10th expects the 8th.
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_MONTH, -2);
        Calendar playTime = Calendar.getInstance();
        playTime.setTimeInMillis(seeded.getPlayTime());
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), playTime.get(Calendar.DAY_OF_YEAR));
        assertEquals(4, playTime.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, playTime.get(Calendar.MINUTE));
        assertEquals(0, playTime.get(Calendar.SECOND));
        // The seeded message's alarm time is stored under its path and matches its play time.
        assertEquals(seeded.getPlayTime(), PreferenceHelper.getAlarmTime(seeded.getPath()));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(RegistrationActivity.class.getName(), launch.getComponent().getClassName());
        Activity launcher = Robolectric.buildActivity(RegistrationActivity.class, launch).setup().get();
        // A user who is not yet registered stays on the registration screen.
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void insertInDbAddsARowThenUpdatesItInPlace() {
        VoiceMessage message = new VoiceMessage();
        message.setName("Evening.mp3");
        message.setUrl("http://audio.example/Evening.mp3");
        // One insert on top of the seeded row gives two rows.
        message.insertInDb();
        assertEquals(2, CupboardHelper.getAll(VoiceMessage.class).size());

        message.setName("Evening-Daily.mp3");
        // A second insert of the same object updates its row in place, so the count stays at two.
        message.insertInDb();
        List<VoiceMessage> messages = CupboardHelper.getAll(VoiceMessage.class);
        assertEquals(2, messages.size());
        assertEquals("Evening-Daily.mp3", messages.get(1).getName());
    }

    @Test
    public void clearTablesEmptiesTheTablesAndKeepsThem() {
        // Removes even the seeded row; the insert below shows the table still exists.
        DataBaseHelper.getInstance().clearTables();
        assertTrue(CupboardHelper.getAll(VoiceMessage.class).isEmpty());

        VoiceMessage message = new VoiceMessage();
        message.setName("Evening.mp3");
        message.insertInDb();
        assertEquals(1, CupboardHelper.getAll(VoiceMessage.class).size());
    }

}
