/*
 * Drives the player screen, DownloadService and MusicService under Robolectric, with audio
 * downloaded over HTTP from StandInBackend serving files out of a temporary folder. store saves a
 * message whose url points at that host and whose play time is one hour ahead, optionally writing
 * a file at its local path so it counts as already downloaded. Service starts are only recorded,
 * so runDownload and the tests take each started intent and run the service on it themselves, then
 * idle the main looper to deliver the callbacks and screen updates the service posts.
 * ShadowMediaPlayer must have media info registered for a path before anything can play from it.
 */
package org.valmenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.valmenix.app.db.CupboardHelper;
import org.valmenix.app.db.models.VoiceMessage;
import org.valmenix.app.global.AppConstants;
import org.valmenix.app.services.DownloadService;
import org.valmenix.app.services.MusicService;
import org.valmenix.app.ui.activities.MusicActivity;
import org.valmenix.app.utils.PreferenceHelper;
import org.valmenix.stubs.StandInBackend;

/**
 * Jobs 7 (player screen), 8 (daily alarm), 9 (play and stop) and 10 (download, from the
 * stand-in audio host).
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /**
     * A fresh folder per test; files written under it are what audioHost serves, as the download
     * test shows with audio/Daily.mp3.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private StandInBackend audioHost;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        audioHost = new StandInBackend(0, folder.getRoot());
    }

    @After
    public void tearDown() {
        // The host is stopped before the app is reset, so no server outlives its test.
        audioHost.stop();
        TestSupport.resetApp();
    }

    private VoiceMessage store(String fileName, boolean downloaded) throws Exception {
        VoiceMessage message = new VoiceMessage();
        message.setName(fileName);
        message.setUrl(audioHost.getUrl() + "/audio/" + fileName);
        // 3600000 ms is one hour, so an alarm at this time has not passed yet and is scheduled for
        // that exact instant, with no day added.
        message.setPlayTime(System.currentTimeMillis() + 3600000L);
        message.insertInDb();
        if (downloaded) {
            // The file goes where getPath points, JGD_DIR plus the url's file name, and the
            // directory is created first if missing; 100 zero bytes are enough for the screen to
            // treat the message as downloaded.
            File file = new File(message.getPath());
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[100]);
        }
        return message;
    }

    private MusicActivity open(VoiceMessage message) {
        // The message travels as a Parcelable under the voiceMessage extra, the same way the list
        // screen passes it.
        Intent intent = new Intent(app, MusicActivity.class).putExtra("voiceMessage", message);
        return Robolectric.buildActivity(MusicActivity.class, intent).setup().get();
    }

    private static String text(MusicActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Uses the same pattern and default locale as the screen, so expected texts match what it
     * shows.
     */
    private static String hhmm(long time) {
        return new SimpleDateFormat("hh:mm aaa", Locale.getDefault()).format(time);
    }

    private Notification notification(AppConstants.NotificationType type) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Notifications are posted under their NotificationType's id, so each kind is looked up
        // directly; the result is null when none of that kind is showing.
        return shadowOf(manager).getNotification(type.id);
    }

    /**
     * Runs the DownloadService that the app started, as Android would, and the callbacks it posts.
     */
    private void runDownload() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the download synchronously on the test thread; idling afterwards
        // delivers what it posted to the main thread, such as updates to an open screen.
        Robolectric.buildIntentService(DownloadService.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void missingFileShowsTheDownloadPrompt() throws Exception {
        // No file is written, so the screen can only offer a download.
        VoiceMessage message = store("Missing.mp3", false);
        MusicActivity activity = open(message);

        assertEquals("Invalid file: " + message.getPath(), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.MUSIC_download_txt).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.MUSIC_btn_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.MUSIC_alarm_txt).getVisibility());
        // The alarm text is filled in even while hidden; with no stored alarm it reads Not Set.
        assertEquals("Alarm Time:\nNot Set", text(activity, R.id.MUSIC_alarm_txt));

        // Opened with no message at all, the screen only says so.
        Robolectric.buildActivity(MusicActivity.class).setup();
        assertEquals("Invalid file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadPromptSavesTheFileAndSetsTheAlarm() throws Exception {
        // 5000 zero bytes at audio/Daily.mp3 under the served folder are what the host returns for
        // the message's /audio/Daily.mp3 url.
        byte[] audio = new byte[5000];
        new File(folder.getRoot(), "audio").mkdirs();
        Files.write(new File(folder.getRoot(), "audio/Daily.mp3").toPath(), audio);
        VoiceMessage message = store("Daily.mp3", false);
        MusicActivity activity = open(message);

        // Tapping the prompt records a DownloadService start, which runDownload then executes.
        activity.findViewById(R.id.MUSIC_download_txt).performClick();
        runDownload();

        File saved = new File(message.getPath());
        assertTrue(saved.isFile());
        // The saved file must match the served size byte for byte, 5000 here.
        assertEquals(audio.length, saved.length());
        // No file is left in JGD_DIR_TEMP once the download has finished.
        assertEquals(0, new File(AppConstants.JGD_DIR_TEMP).list().length);
        // A finished download stores the message's play time as the alarm for its path and
        // schedules it; being an hour ahead, the trigger equals the play time exactly.
        assertEquals(message.getPlayTime(), PreferenceHelper.getAlarmTime(message.getPath()));
        assertEquals(message.getPlayTime(), shadowOf(app.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm().getTriggerAtMs());
        assertEquals("Alarm set at " + hhmm(message.getPlayTime()),
                notification(AppConstants.NotificationType.Download).extras.getString(Notification.EXTRA_TEXT));
        // On success the screen swaps the prompt for the play buttons and shows the alarm text
        // with the new time.
        assertEquals(View.GONE, activity.findViewById(R.id.MUSIC_download_txt).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.MUSIC_btn_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.MUSIC_alarm_txt).getVisibility());
        assertEquals("Alarm Time:\n" + hhmm(message.getPlayTime()), text(activity, R.id.MUSIC_alarm_txt));
    }

    @Test
    public void filesAlreadyThereCountAsDownloadedEachForItsOwnMessage() throws Exception {
        VoiceMessage message = store("Kept.mp3", true);
        VoiceMessage next = store("Next.mp3", true);
        // Both files already exist; two DownloadService starts are queued before either one runs.
        DownloadService.start(app, message);
        DownloadService.start(app, next);
        // Both queued intents are handled before the main thread runs what they post.
        DownloadService service = Robolectric.buildIntentService(DownloadService.class).create().get();
        // Each queued intent, taken in start order, goes to the same service instance's
        // onHandleIntent through ReflectionHelpers.
        for (int i = 0; i < 2; i++) {
            ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, shadowOf(app).getNextStartedService()));
        }
        // The posted results run only now, after both intents were handled, so each result must
        // carry its own message rather than the last one handled.
        shadowOf(Looper.getMainLooper()).idle();

        // Still 100 bytes, so the existing file was kept as it was.
        assertEquals(100, new File(message.getPath()).length());
        // Each path gets its own play time, not the one of the message handled last.
        assertEquals(message.getPlayTime(), PreferenceHelper.getAlarmTime(message.getPath()));
        assertEquals(next.getPlayTime(), PreferenceHelper.getAlarmTime(next.getPath()));
        // The next scheduled alarm in the alarm manager carries the second message's play time.
        assertEquals(next.getPlayTime(), shadowOf(app.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void aDownloadOfUnknownLengthIsKept() throws Exception {
        // Port 0 lets the system pick a free local port, read back through getAddress when
        // building the url.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", exchange -> {
            // A response length of 0 makes the server send a chunked body, so the download sees no
            // Content-Length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[3000]);
            exchange.close();
        });
        host.start();
        VoiceMessage message = store("Chunked.mp3", false);
        message.setUrl("http://127.0.0.1:" + host.getAddress().getPort() + "/Chunked.mp3");
        DownloadService.start(app, message);
        runDownload();
        // Stopped with no delay once the download has run.
        host.stop(0);
        // All 3000 bytes are kept even though the length was not known in advance.
        assertEquals(3000, new File(message.getPath()).length());
    }

    @Test
    public void failedDownloadsReportTheReason() throws Exception {
        // Failure reasons passed to the registered callback, in the order they arrive.
        final List<String> reasons = new ArrayList<>();
        VoiceMessage message = store("Absent.mp3", false);
        MusicActivity activity = open(message);
        // A callback added through addDownloadCallback receives every download's outcome,
        // including downloads started outside the screen.
        DownloadService.addDownloadCallback(new DownloadService.DownloadCallback() {
            public void onDownloadSuccess(String remotePath, String localPath) {
            }

            public void onDownloadFailed(String remotePath, String message) {
                // The parameter named message hides the test's VoiceMessage, so what is added is
                // the reason text.
                reasons.add(message);
            }

            public void onDownloadCancelled(String remotePath) {
            }

            public void onDownloadProgress(String remotePath, int percent) {
            }

            public void onDownloadStart(String remotePath) {
            }
        });

        // The served folder has no audio/Absent.mp3, so this download fails with Error reading
        // url.
        activity.findViewById(R.id.MUSIC_download_txt).performClick();
        runDownload();
        assertEquals("Failed, Try again.", text(activity, R.id.MUSIC_download_txt));
        // A failed download leaves no file at the local path.
        assertFalse(new File(message.getPath()).exists());
        assertEquals("Error reading url.",
                notification(AppConstants.NotificationType.Download).extras.getString(Notification.EXTRA_TEXT));

        // A url with no scheme fails with a different reason, File path is invalid.
        message.setUrl("no-scheme/Absent.mp3");
        DownloadService.start(app, message);
        runDownload();
        // Both failures reached the callback, in the order they happened.
        assertEquals(List.of("Error reading url.", "File path is invalid."), reasons);
        // After both failures the download prompt is still visible for another try.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.MUSIC_download_txt).getVisibility());
    }

    @Test
    public void playStartsTheServiceAndStopEndsIt() throws Exception {
        VoiceMessage message = store("Play.mp3", true);
        // Registers a 60000 ms track with no preparation delay for the file's path, so the shadow
        // player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(message.getPath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        MusicActivity activity = open(message);
        assertEquals("Play.mp3", text(activity, R.id.MUSIC_name_txt));

        // Play only records a MusicService start; the test builds the service and delivers that
        // intent through startCommand.
        activity.findViewById(R.id.MUSIC_play_btn).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(MusicService.class.getName(), play.getComponent().getClassName());
        ServiceController<MusicService> service =
                Robolectric.buildService(MusicService.class, play).create().startCommand(0, 1);
        // Idling lets the player finish preparing and begin playing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MusicService.isPlaying(message.getPath()));
        // The Playing notification shows the app's title and the file name as its text.
        Notification playing = notification(AppConstants.NotificationType.Playing);
        assertEquals("JaiGuruDev", playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Play.mp3", playing.extras.getString(Notification.EXTRA_TEXT));

        // Stop records a stopService call, but Robolectric does not destroy the service, so
        // destroy is called by hand and must end playback and remove the notification.
        activity.findViewById(R.id.MUSIC_stop_btn).performClick();
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(MusicService.isPlaying(message.getPath()));
        assertNull(notification(AppConstants.NotificationType.Playing));
    }

    @Test
    public void aPlaybackErrorStopsTheServiceAndARestartWithNoIntentPlaysNothing() throws Exception {
        VoiceMessage message = store("Broken.mp3", true);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // The track reports an unknown error 1000 ms into playback; idling for two seconds runs
        // past that point.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(message.getPath()), info);
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class,
                new Intent().putExtra("voiceMessage", message)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The error makes the service stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Android restarts a sticky service with no intent once its process has been killed.
        Robolectric.buildService(MusicService.class).create().get().onStartCommand(null, 0, 1);
        // A start with a null intent carries no message, so nothing starts playing.
        assertFalse(MusicService.isPlaying(message.getPath()));
    }

    @Test
    public void pickedTimeBecomesTheDailyAlarmThatPlaysTheMessage() throws Exception {
        VoiceMessage message = store("Alarm.mp3", true);
        MusicActivity activity = open(message);
        // Tapping the alarm text opens a TimePickerDialog.
        activity.findViewById(R.id.MUSIC_alarm_txt).performClick();

        // One hour before now, so that time of day has already passed today; only its hour and
        // minute go into the dialog.
        Calendar picked = Calendar.getInstance();
        picked.add(Calendar.HOUR_OF_DAY, -1);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE));
        // Confirming stores the picked time as the message's alarm, writes it into the message's
        // row and schedules a repeating alarm.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        long stored = PreferenceHelper.getAlarmTime(message.getPath());
        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(stored);
        // Only hour and minute are compared, since the day the app stores is not fixed here.
        assertEquals(picked.get(Calendar.HOUR_OF_DAY), alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(picked.get(Calendar.MINUTE), alarm.get(Calendar.MINUTE));
        assertEquals("Alarm Time:\n" + hhmm(stored), text(activity, R.id.MUSIC_alarm_txt));
        // The database already held one row before this test's message, so the updated message is
        // the second row, now carrying the stored alarm time as its play time.
        List<VoiceMessage> rows = CupboardHelper.getAll(VoiceMessage.class);
        assertEquals(2, rows.size());
        assertEquals(stored, rows.get(1).getPlayTime());

        ShadowAlarmManager.ScheduledAlarm scheduled =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // A time already past today fires on the next day: picking 09:30 at 10:30 stores today's
        // 09:30, which is before now, so the trigger is one INTERVAL_DAY later, while a time still
        // ahead fires at the stored instant.
        long past = stored < System.currentTimeMillis() ? AlarmManager.INTERVAL_DAY : 0;
        assertEquals(stored + past, scheduled.getTriggerAtMs());
        // The alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.getIntervalMs());

        // The alarm goes off: it plays the message to its end, and the service stops itself.
        Intent fired = shadowOf(scheduled.operation).getSavedIntent();
        // The alarm's PendingIntent starts MusicService; the test delivers that saved intent as
        // the system would when the alarm fires.
        assertEquals(MusicService.class.getName(), fired.getComponent().getClassName());
        // This time the track lasts 3000 ms, so idling for four seconds reaches its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(message.getPath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        ServiceController<MusicService> service =
                Robolectric.buildService(MusicService.class, fired).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MusicService.isPlaying(message.getPath()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // At the end of the track the service stops itself and the Playing notification is gone.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(notification(AppConstants.NotificationType.Playing));
    }

}
