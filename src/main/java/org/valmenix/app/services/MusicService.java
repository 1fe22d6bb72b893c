/*
 * Plays the local file of one voice message at a time with a single MediaPlayer and shows progress
 * in the Playing notification. onStartCommand takes the message from the intent, switches source
 * when the path changes and prepares asynchronously. onPrepared starts playback and a one-second
 * ticker that redraws the progress bar. Completion, error and destruction each stop the ticker,
 * release the player and cancel the notification. The player and the current message are static,
 * so isPlaying can answer any caller without binding.
 */
package org.valmenix.app.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

import org.valmenix.app.R;
import org.valmenix.app.db.models.VoiceMessage;
import org.valmenix.app.global.AppConstants;
import org.valmenix.app.ui.activities.MusicActivity;
import org.valmenix.app.utils.Logger;

public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static final String TAG = MusicService.class.getSimpleName();

    /**
     * Shared with isPlaying(). It is null after release until the next onCreate.
     */
    private static MediaPlayer mMediaPlayer;
    private static VoiceMessage mVoiceMessage;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    private Handler mHandler;
    private Runnable mRunnable;

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.i(TAG, "MusicService: onCreate");

        initMediaPlayer();

        mHandler = new Handler();

        // Reposts itself before doing anything else, so it keeps ticking every second until
        // removeCallbacks is called. It redraws only while audio is playing.
        mRunnable = new Runnable() {
            @Override
            public void run() {

                mHandler.postDelayed(this, 1000);

                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    notifyProgress();
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logger.i(TAG, "MusicService: onStartCommand");

        initNotificationBuilder();

        // The command is ignored when there is no player (it was released after completion or
        // error) or when the intent is null.
        if (mMediaPlayer != null && intent != null) {

            VoiceMessage voiceMessage = intent.getParcelableExtra(AppConstants.KEY_VOICE_MESSAGE);

            if (mVoiceMessage == null) {
                mVoiceMessage = voiceMessage;
            }

            // A different path puts the player back in its idle state with reset(), the only state
            // in which setDataSource is accepted. For the same path the player keeps its state, so
            // setDataSource works only if it was still idle; otherwise the IllegalStateException
            // catch below handles it.
            if (mVoiceMessage != null && !mVoiceMessage.getPath().equals(voiceMessage.getPath())) {
                mMediaPlayer.reset();
                mVoiceMessage = voiceMessage;
            }

            if (mVoiceMessage != null) {
                try {
                    mMediaPlayer.setDataSource(mVoiceMessage.getPath());
                    notifyAudioChange();
                    // Prepares without blocking this thread; playback begins in onPrepared.
                    mMediaPlayer.prepareAsync();
                } catch (IOException e) {
                    Logger.e(TAG, "Error setting DataSource.", e);
                } catch (IllegalStateException e) {
                    Logger.e(TAG, "Error IllegalStateException", e);
                }
            }

        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void initNotificationBuilder() {

        if (mNotifyManager == null) {
            mNotifyManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (mBuilder == null) {
            mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setContentTitle("JaiGuruDev")
                    .setSmallIcon(R.drawable.ic_launcher);
        }

    }

    private void notifyAudioChange() {
        mBuilder.setContentText(new File(mVoiceMessage.getPath()).getName());
        mBuilder.setProgress(100, 0, false);

        Intent intent = new Intent(this, MusicActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(AppConstants.KEY_VOICE_MESSAGE, mVoiceMessage);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with the current message.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(contentIntent);
        mNotifyManager.notify(AppConstants.NotificationType.Playing.id, mBuilder.build());
    }

    private void notifyProgress() {
        mBuilder.setContentText(new File(mVoiceMessage.getPath()).getName());
        // Duration and position are both in milliseconds, so they serve directly as max and
        // progress. For example, 30000 and 12000 draw the bar at 40%.
        mBuilder.setProgress(mMediaPlayer.getDuration(), mMediaPlayer.getCurrentPosition(), false);

        mNotifyManager.notify(AppConstants.NotificationType.Playing.id, mBuilder.build());
    }

    private void initMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
    }

    /**
     * The null check lets completion, error and onDestroy each call this in turn.
     */
    private void releaseMediaPlayer() {

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mMediaPlayer.start();
        mHandler.post(mRunnable);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // stopSelf only requests shutdown. onDestroy later repeats this teardown, which the null
        // check and removeCallbacks allow.
        stopSelf();
        releaseMediaPlayer();
        mHandler.removeCallbacks(mRunnable);
        mNotifyManager.cancel(AppConstants.NotificationType.Playing.id);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stopSelf();
        releaseMediaPlayer();
        mHandler.removeCallbacks(mRunnable);
        mNotifyManager.cancel(AppConstants.NotificationType.Playing.id);
        // Returning true marks the error as handled, so onCompletion is not called as well.
        return true;
    }

    public static void stop() {

    }

    @Override
    public void onDestroy() {
        releaseMediaPlayer();
        mHandler.removeCallbacks(mRunnable);
        mNotifyManager.cancel(AppConstants.NotificationType.Playing.id);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.i(TAG, "MusicService: onBind");
        return null;
    }

    /**
     * Static check that needs no binding. It is true only while audio for this exact path is
     * playing, not while it is paused or preparing.
     */
    public static boolean isPlaying(String path) {
        return mMediaPlayer != null && mMediaPlayer.isPlaying()
                && mVoiceMessage != null && mVoiceMessage.getPath().equals(path);
    }

}
