/*
 * Playback and alarm screen for one VoiceMessage, passed in as a Parcelable intent extra. The
 * inherited setContentView runs initObjects, which reads the message and binds the views, before
 * onCreate checks that its local file exists; if it is missing, the download prompt replaces the
 * play and alarm controls. A DownloadService callback, added in onCreate and removed in onDestroy,
 * restores those controls when this message's URL finishes downloading. Playing and stopping go
 * through MusicService. Picking an alarm time stores it per file path in PreferenceHelper, saves
 * the message to the database and schedules the alarm.
 */
package org.valmenix.app.ui.activities;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.valmenix.app.R;
import org.valmenix.app.db.models.VoiceMessage;
import org.valmenix.app.global.AppConstants;
import org.valmenix.app.services.DownloadService;
import org.valmenix.app.services.MusicService;
import org.valmenix.app.utils.Logger;
import org.valmenix.app.utils.PreferenceHelper;
import org.valmenix.app.utils.UiUtils;
import org.valmenix.app.utils.Utilities;

/**
 * Activity which plays voice-messages, and allow user to set alarm.
 */
public class MusicActivity extends ParentActivity {
    private static final String TAG = MusicActivity.class.getSimpleName();

    /**
     * Read from the intent in initObjects. It stays null when the extra is missing, and in that
     * case the view fields below are never assigned.
     */
    private VoiceMessage mVoiceMessage;

    private TextView mAlarmTxt, mDownloadTxt;
    private LinearLayout mBtnLayout;

    /**
     * Starts this activity.
     *
     * @param activity     activity to start from
     * @param voiceMessage VoiceMessage object to handle
     */
    public static void start(Activity activity, VoiceMessage voiceMessage) {
        Intent intent = new Intent(activity, MusicActivity.class);
        intent.putExtra(AppConstants.KEY_VOICE_MESSAGE, voiceMessage);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);

        // Registered before the file check, so progress from a download already running, or one
        // started from the prompt, reaches this screen.
        DownloadService.addDownloadCallback(mDownloadCallback);

        // initObjects set mVoiceMessage during setContentView. The null guard matters because
        // initObjects returns before binding mDownloadTxt and the other views when the extra is
        // absent.
        if (mVoiceMessage != null && !(new File(mVoiceMessage.getPath()).exists())) {
            Logger.e(TAG, "File doesn't exists: " + mVoiceMessage.getPath());
            UiUtils.showToast("Invalid file: " + mVoiceMessage.getPath());
            mDownloadTxt.setVisibility(View.VISIBLE);
            mBtnLayout.setVisibility(View.GONE);
            mAlarmTxt.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the callback here stops DownloadService from updating the views of a destroyed
        // activity.
        DownloadService.removeDownloadCallback(mDownloadCallback);
        super.onDestroy();
    }

    @Override
    protected void initObjects(View root) {
        super.initObjects(root);
        // The key must match the one used in start(). This runs during setContentView, before the
        // rest of onCreate.
        mVoiceMessage = getIntent().getParcelableExtra(AppConstants.KEY_VOICE_MESSAGE);
        if (mVoiceMessage == null) {
            Logger.e(TAG, "File not found!");
            UiUtils.showToast("Invalid file");
            return;
        }

        TextView txt = UiUtils.getView(root, R.id.MUSIC_name_txt);
        txt.setText(mVoiceMessage.getName());

        mAlarmTxt = UiUtils.getView(root, R.id.MUSIC_alarm_txt);
        mDownloadTxt = UiUtils.getView(root, R.id.MUSIC_download_txt);
        mBtnLayout = UiUtils.getView(root, R.id.MUSIC_btn_layout);

        setAlarmText();
    }

    @Override
    protected void bindListeners(View root) {
        super.bindListeners(root);
        UiUtils.getView(root, R.id.MUSIC_play_btn).setOnClickListener(this);
        UiUtils.getView(root, R.id.MUSIC_stop_btn).setOnClickListener(this);
        UiUtils.getView(root, R.id.MUSIC_download_txt).setOnClickListener(this);
        UiUtils.getView(root, R.id.MUSIC_alarm_txt).setOnClickListener(this);
    }

    /**
     * Sets text under the alarm-TextView.
     */
    private void setAlarmText() {
        String s = "Alarm Time:\n";
        // A stored value of -1 means no alarm is set for this path. Otherwise only the clock time
        // is shown; for example, 14:05 formats as 02:05 followed by the locale's PM marker.
        long alarmTime = PreferenceHelper.getAlarmTime(mVoiceMessage.getPath());
        if (alarmTime != -1) {
            s += new SimpleDateFormat("hh:mm aaa", Locale.getDefault()).format(new Date(alarmTime));
        } else {
            s += "Not Set";
        }
        mAlarmTxt.setText(s);
    }

    /**
     * Shows TimePicker dialog to user.
     */
    private void showAlarmTimePicker() {
        long time = PreferenceHelper.getAlarmTime(mVoiceMessage.getPath());
        // The calendar starts at the current moment. A saved alarm contributes only its hour and
        // minute, so the picker opens on that time but the date stays today's.
        final Calendar calendar = Calendar.getInstance();
        if (time != -1) {
            Calendar temp = Calendar.getInstance();
            temp.setTimeInMillis(time);
            calendar.set(Calendar.HOUR_OF_DAY, temp.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, temp.get(Calendar.MINUTE));
        }
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                // Seconds are zeroed so the stored time falls on the chosen minute; for example,
                // picking 07:30 gives 07:30:00 on today's date.
                calendar.set(Calendar.SECOND, 0);

                PreferenceHelper.setAlarmTime(mVoiceMessage.getPath(), calendar.getTimeInMillis());
                setAlarmText();
                UiUtils.showToast("Alarm set: " + new SimpleDateFormat("dd/MM/yyyy - hh:mm aaa", Locale.getDefault()).format(new Date(calendar.getTimeInMillis())));

                // The same timestamp goes to preferences, to the message record and to the
                // scheduler, so the alarm text, the database and the scheduled alarm agree.
                mVoiceMessage.setPlayTime(calendar.getTimeInMillis());
                mVoiceMessage.insertInDb();
                Utilities.scheduleAlarm(MusicActivity.this, mVoiceMessage);
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        timePickerDialog.show();
    }

    /**
     * Sends intent to start MusicService in the background to play given song.
     */
    private void startPlaying() {
        // The message travels as an extra so MusicService receives the item to play.
        Intent intent = new Intent(this, MusicService.class);
        intent.putExtra(AppConstants.KEY_VOICE_MESSAGE, mVoiceMessage);
        startService(intent);
    }

    /**
     * Sends intent to stop MusicService in the background so that song stops playing.
     */
    private void stopPlaying() {
        Intent intent = new Intent(this, MusicService.class);
        stopService(intent);
    }

    /**
     * DownloadCallback, updates UI on download start, progress, success and failure.
     */
    private DownloadService.DownloadCallback mDownloadCallback = new DownloadService.DownloadCallback() {
        @Override
        public void onDownloadStart(String remotePath) {
            mDownloadTxt.setText("Downloading...");
        }

        @Override
        public void onDownloadProgress(String remotePath, int percent) {
            // Start, progress and failure update the text for any remote path, unlike success,
            // which is filtered by URL.
            mDownloadTxt.setText("Downloading - " + percent + "%");
        }

        @Override
        public void onDownloadSuccess(String remotePath, String localPath) {
            // Once this message's file is in, the download prompt hides and playback and alarm
            // controls reappear, with the alarm text refreshed.
            if (!remotePath.equals(mVoiceMessage.getUrl())) {
                // Any other URL is ignored, which leaves the download prompt in place.
                return;
            }
            mDownloadTxt.setVisibility(View.GONE);
            mBtnLayout.setVisibility(View.VISIBLE);
            mAlarmTxt.setVisibility(View.VISIBLE);
            setAlarmText();
        }

        @Override
        public void onDownloadCancelled(String remotePath) {
        }

        @Override
        public void onDownloadFailed(String remotePath, String reason) {
            mDownloadTxt.setText("Failed, Try again.");
        }
    };

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.MUSIC_download_txt:
                // Starts a download for this message, with progress shown through
                // mDownloadCallback.
                DownloadService.start(this, mVoiceMessage);
                break;
            case R.id.MUSIC_play_btn:
                startPlaying();
                break;
            case R.id.MUSIC_stop_btn:
                stopPlaying();
                // Also stop alarm if it is in action.
                MusicService.stop();
                break;
            case R.id.MUSIC_alarm_txt:
                showAlarmTimePicker();
                break;
        }
    }
}
