/*
 * Opens MessagesListActivity over the stored messages and checks the list, its empty state,
 * opening a message and the unregister menu item. setUp takes the first stored message as seeded,
 * so the database must already hold at least one row when each test starts; tests that need a
 * second row add it with storeEvening. Rows are read through the RecyclerView's view holders,
 * which exist only for positions laid out once setup() has run. tearDown leaves cleanup to
 * TestSupport.resetApp.
 */
package org.valmenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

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
import org.valmenix.app.services.DownloadService;
import org.valmenix.app.ui.activities.MessagesListActivity;
import org.valmenix.app.ui.activities.MusicActivity;
import org.valmenix.app.ui.activities.RegistrationActivity;
import org.valmenix.app.utils.PreferenceHelper;

/**
 * Jobs 4 (message list), 5 (open a message) and 6 (unregister).
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesListTest {

    private Application app;
    private VoiceMessage seeded;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // get(0) throws IndexOutOfBoundsException on an empty table; the list test shows this
        // first row is Morning-Daily.MP3.
        seeded = CupboardHelper.getAll(VoiceMessage.class).get(0);
    }

    @After
    public void tearDown() {
        TestSupport.resetApp();
    }

    /**
     * Adds a second message with no type or description and a play time of now; insertInDb gives
     * it its _id.
     */
    private static VoiceMessage storeEvening() {
        VoiceMessage message = new VoiceMessage();
        message.setName("Evening.mp3");
        message.setUrl("http://audio.example/Evening.mp3");
        message.setPlayTime(System.currentTimeMillis());
        message.insertInDb();
        return message;
    }

    private static View row(MessagesListActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.MESSAGES_recycler_view);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // this only serves rows visible after setup.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsOneTabARowPerMessageAndDownloadsTheFirst() {
        // With two stored messages the screen still shows a single tab, titled Scheduled Messages.
        storeEvening();
        MessagesListActivity activity = Robolectric.buildActivity(MessagesListActivity.class).setup().get();

        TabLayout tabs = activity.findViewById(R.id.MESSAGES_tab_layout);
        assertEquals(1, tabs.getTabCount());
        assertEquals("Scheduled Messages", tabs.getTabAt(0).getText());

        assertEquals("Morning-Daily.MP3", text(row(activity, 0), R.id.MSG_ITEM_name));
        // The seeded row shows its play time formatted hh:mm aaa in the default locale, while the
        // row added by storeEvening shows an empty alarm time even though it has a play time.
        assertEquals(new SimpleDateFormat("hh:mm aaa", Locale.getDefault()).format(seeded.getPlayTime()),
                text(row(activity, 0), R.id.MSG_ITEM_alarm_time));
        assertEquals("Evening.mp3", text(row(activity, 1), R.id.MSG_ITEM_name));
        assertEquals("", text(row(activity, 1), R.id.MSG_ITEM_alarm_time));
        // The no-data view hides once at least one row exists.
        assertEquals(View.GONE, activity.findViewById(R.id.MESSAGES_no_data).getVisibility());

        // Opening the list starts DownloadService for the first row's message, carried under the
        // voiceMessage extra.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals("Morning-Daily.MP3", ((VoiceMessage) download.getParcelableExtra("voiceMessage")).getName());
    }

    @Test
    public void emptyListShowsTheNoDataViewAndDownloadsNothing() {
        // Emptying the tables after setUp has read seeded leaves the screen with no rows; seeded
        // is not used here.
        DataBaseHelper.getInstance().clearTables();
        MessagesListActivity activity = Robolectric.buildActivity(MessagesListActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.MESSAGES_no_data).getVisibility());
        // With no rows, no download is started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tappingARowOpensThePlayerForThatMessage() {
        storeEvening();
        MessagesListActivity activity = Robolectric.buildActivity(MessagesListActivity.class).setup().get();
        // Clicking the second row starts MusicActivity; building it from that very intent shows
        // the Evening message reached the player through its extras.
        row(activity, 1).performClick();

        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(MusicActivity.class.getName(), player.getComponent().getClassName());
        MusicActivity music = Robolectric.buildActivity(MusicActivity.class, player).setup().get();
        assertEquals("Evening.mp3", text(music.getWindow().getDecorView(), R.id.MUSIC_name_txt));
    }

    @Test
    public void unregisterClearsPreferencesAndOpensRegistration() {
        // Marked registered first, so the assertion below shows the menu item cleared it.
        PreferenceHelper.setIsRegistered(true);
        MessagesListActivity activity = Robolectric.buildActivity(MessagesListActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_unregister);

        assertFalse(PreferenceHelper.isRegistered());
        // getAlarmTime returning -1 for the seeded path shows the stored alarm was cleared along
        // with the registration flag.
        assertEquals(-1, PreferenceHelper.getAlarmTime(seeded.getPath()));
        assertEquals(RegistrationActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // After starting RegistrationActivity the list finishes itself.
        assertTrue(activity.isFinishing());
    }

}
