/*
 * Fetches a voice message's audio over HTTP into local storage, then schedules an alarm to play
 * it. IntentService handles each intent in turn on its worker thread. initPaths resets the
 * per-download state. download() streams the URL into a temp file, and copyTempToLocal() copies
 * that file to the output folder and deletes it. Progress and status reach the notification and
 * the static DownloadCallback listeners through runnables posted to the main looper. If a file
 * already exists at the local path, the download is skipped and reported as finished at once.
 */
package org.valmenix.app.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.valmenix.app.R;
import org.valmenix.app.db.models.VoiceMessage;
import org.valmenix.app.global.AppConstants;
import org.valmenix.app.utils.Logger;
import org.valmenix.app.utils.MediaUtils;
import org.valmenix.app.utils.PreferenceHelper;
import org.valmenix.app.utils.Utilities;

public class DownloadService extends IntentService {

    public static final String TAG = DownloadService.class.getSimpleName();

    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    private String mRemotePath;
    private String mLocalPath;
    private String mTempPath;
    private VoiceMessage mVoiceMessage;
    private int mDownloadedSize = 0;
    /**
     * -1 means the length is unknown, which is what getContentLength() returns when the server
     * sends none. copyTempToLocal treats -1 as matching any downloaded size.
     */
    private int mTotalSize = -1;
    /**
     * Last percent step passed on to the notification. It rises by at most one per chunk in
     * download().
     */
    private int mPercent = 0;

    /**
     * Static, so a single list serves every service instance. The posted runnables iterate it on
     * the main thread.
     */
    private static List<DownloadCallback> mDownloadCallbacks = new ArrayList<>();
    /**
     * Moves notification and listener updates from the worker thread onto the main thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Queues a download. IntentService runs queued intents one after another on a single worker
     * thread.
     */
    public static void start(Context context, VoiceMessage voiceMessage) {

        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(AppConstants.KEY_VOICE_MESSAGE, voiceMessage);
        context.startService(intent);
    }

    public DownloadService() {
        super(TAG);
    }

    /**
     * initPaths must run before the existence check. copyTempToLocal runs only after download()
     * succeeds, because && short-circuits.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        initNotificationBuilder();

        initPaths(intent);

        File file = new File(mLocalPath);

        // An existing file counts as a finished download, so the alarm is scheduled again without
        // any network access.
        if (file.exists()) {

            Logger.i(TAG, "File already exists");
            notifyDownloadStatus(true, true, null);

        } else {

            notifyDownloadStatus(false, false, "Starting download...");

            // Caught errors in either method post their own failure status, so this branch only
            // reports success.
            if (download() && copyTempToLocal()) {
                notifyDownloadStatus(true, true, null);
            }

        }
    }

    /**
     * Creates the manager and the builder once per service instance. The same builder is changed
     * and reused for every later update.
     */
    private void initNotificationBuilder() {

        if (mNotifyManager == null) {
            mNotifyManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (mBuilder == null) {

            mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setContentTitle("JaiGuruDev")
                    .setContentText("Downloading...")
                    .setSmallIcon(R.drawable.ic_launcher);
        }

    }

    private void initPaths(Intent intent) {

        // The extra must hold a VoiceMessage. Its URL gives both the remote path and the local
        // file name.
        mVoiceMessage = intent.getParcelableExtra(AppConstants.KEY_VOICE_MESSAGE);

        mRemotePath = mVoiceMessage.getUrl();
        String fileName = MediaUtils.getFileName(mRemotePath);

        mLocalPath = MediaUtils.getOutputFolderName() + fileName;
        mTempPath = MediaUtils.getTempFileName();

        // The same service instance may handle several queued downloads
        mDownloadedSize = 0;
        mTotalSize = -1;
        mPercent = 0;

        Logger.i(TAG, "Url: " + mRemotePath);

    }

    /**
     * Redraws the bar out of 100 on the Download notification id, then passes the same percent to
     * listeners on the main thread. Copying into finals keeps this call's values even if the
     * fields change before the runnable runs.
     */
    private void notifyProgress() {

        mBuilder.setContentText(MediaUtils.getFileName(mLocalPath) + " " + mPercent + "%");
        mBuilder.setProgress(100, mPercent, false);
        mNotifyManager.notify(AppConstants.NotificationType.Download.id, mBuilder.build());

        final String remotePath = mRemotePath;
        final int percent = mPercent;
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                for (DownloadCallback downloadCallback : mDownloadCallbacks) {
                    if (downloadCallback != null)
                        downloadCallback.onDownloadProgress(remotePath, percent);
                }

            }
        });

    }

    private void broadcastProgress() {


    }

    /**
     * Chooses one of four outcomes. finished schedules the play alarm and reports success, and
     * isFailed is then ignored. Not finished and not failed shows message as a start. Failed with
     * a message shows it and reports failure. Failed with a null or empty message removes the
     * notification and reports "Unknown error". For example, (false, true, "Error reading url.")
     * takes the third branch.
     */
    private void notifyDownloadStatus(final boolean finished, final boolean isFailed, final String message) {

        // The next queued intent may overwrite the fields before the runnable runs.
        final VoiceMessage voiceMessage = mVoiceMessage;
        final String remotePath = mRemotePath, localPath = mLocalPath;
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // A max of 0 removes the progress bar from the notification.
                mBuilder.setProgress(0, 0, false);

                if (finished) {

                    mBuilder.setContentText("Click to listen.");

                    // The download time is stamped on this message before the alarm is scheduled
                    // with it.
                    voiceMessage.setDownloadTime(System.currentTimeMillis());

                    PreferenceHelper.setAlarmTime(voiceMessage.getPath(), voiceMessage.getPlayTime());

                    Utilities.scheduleAlarm(DownloadService.this, voiceMessage);

                    Logger.i(TAG, "Alarm set: " + Utilities.getDateStr("dd/MM/yyyy - hh:mm aaa", voiceMessage.getPlayTime()));

                    mBuilder.setContentText("Alarm set at " + Utilities.getDateStr("hh:mm aaa", voiceMessage.getPlayTime()));
                    mBuilder.setProgress(0, 0, false);
                    mNotifyManager.notify(AppConstants.NotificationType.Download.id, mBuilder.build());

                    for (DownloadCallback downloadCallback : mDownloadCallbacks) {
                        if (downloadCallback != null)
                            downloadCallback.onDownloadSuccess(remotePath, localPath);
                    }


                } else if (!isFailed) {

                    mBuilder.setContentText(message);

                    // Clears any tap target, so tapping the in-progress or error notification
                    // opens nothing.
                    mBuilder.setContentIntent(null);
                    mNotifyManager.notify(AppConstants.NotificationType.Download.id, mBuilder.build());

                    for (DownloadCallback downloadCallback : mDownloadCallbacks) {
                        if (downloadCallback != null)
                            downloadCallback.onDownloadStart(remotePath);
                    }

                } else if (!TextUtils.isEmpty(message)) {

                    mBuilder.setContentText(message);
                    mBuilder.setContentIntent(null);
                    mNotifyManager.notify(AppConstants.NotificationType.Download.id, mBuilder.build());

                    for (DownloadCallback downloadCallback : mDownloadCallbacks) {
                        if (downloadCallback != null)
                            downloadCallback.onDownloadFailed(remotePath, message);
                    }

                } else {
                    // With no message to show, the notification is removed rather than left
                    // showing its last text.
                    mNotifyManager.cancel(AppConstants.NotificationType.Download.id);

                    for (DownloadCallback downloadCallback : mDownloadCallbacks) {
                        if (downloadCallback != null) downloadCallback.onDownloadFailed(remotePath, "Unknown error");
                    }

                }

            }
        });



    }

    /**
     * Writes the remote stream into the temp file in chunks of up to 1024 bytes. Returns true only
     * when the stream has been read to its end. Each caught error posts a failure status and
     * returns false.
     */
    private boolean download() {

        boolean success = false;

        try {

            URL url = new URL(mRemotePath);
            InputStream is = url.openStream();

            // A second connection to the same URL, used only for the content length. The bytes
            // themselves come from the stream opened above.
            URLConnection conn = url.openConnection();
            conn.connect();

            mTotalSize = conn.getContentLength();
            Logger.d(TAG, "Length of file: " + mTotalSize);

            DataInputStream dis = new DataInputStream(is);
            byte[] buffer = new byte[1024];

            File tempPath = new File(mTempPath);

            // An existing temp file is reused. FileOutputStream truncates it, so no bytes from an
            // earlier run remain.
            if ((tempPath.exists() || tempPath.createNewFile())) {

                FileOutputStream fos = new FileOutputStream(tempPath);

                int length;
                // With a non-empty buffer, read() returns -1 only at the end of the stream and
                // never returns 0, so the loop ends only there.
                while ((length = dis.read(buffer)) > 0) {

                    fos.write(buffer, 0, length);
                    mDownloadedSize += length;

                    Logger.i(TAG, "Downloaded: " + mDownloadedSize + "/" + mTotalSize);

                    // Example: with mTotalSize 10240, a first 1024-byte chunk gives 10. Since 10 >
                    // 0, percent 0 is posted and mPercent becomes 1, so the reported value climbs
                    // one step per chunk. With a size of -1, the result is negative, and no
                    // progress is ever posted.
                    int percentcomplete = mDownloadedSize * 100 / mTotalSize;

                    if (percentcomplete > mPercent) {
                        broadcastProgress();
                        notifyProgress();
                        mPercent++;
                    }

                }

                fos.close();
                dis.close();

                success = true;

            } else {
                Logger.e(TAG, "Error creating temp file");
                notifyDownloadStatus(false, true, "Error creating local file.");
            }

        } catch (MalformedURLException mue) {
            // MalformedURLException is an IOException, so it has to be caught first to get its own
            // message.
            notifyDownloadStatus(false, true, "File path is invalid.");
            Logger.e("SYNC getUpdate", "malformed url error", mue);
        } catch (IOException ioe) {
            notifyDownloadStatus(false, true, "Error reading url.");
            Logger.e("SYNC getUpdate", "io error", ioe);
        } catch (SecurityException se) {
            notifyDownloadStatus(false, true, "Error sect.");
            Logger.e("SYNC getUpdate", "security error", se);
        }

        return success;
    }

    /**
     * Copies the temp file to mLocalPath only when the size is unknown or every expected byte
     * arrived, then deletes the temp file. Returns true only when the copy finished. Example: 5000
     * of 8000 bytes skips the copy, deletes the temp file and returns false without posting any
     * status.
     */
    private boolean copyTempToLocal() {

        boolean success = false;

        if (mTotalSize == -1 || mDownloadedSize == mTotalSize) {

            Logger.d(TAG, "Downloaded size: " + (mTotalSize / 1024.0f) + "MB");

            File tempFile = new File(mTempPath);
            File localFile = new File(mLocalPath);

            FileInputStream fis = null;
            FileOutputStream fos = null;

            try {

                // FileOutputStream truncates an existing local file, so it is overwritten. If the
                // file cannot be created, the early return also bypasses deleteTempFile below.
                if (localFile.exists() || localFile.createNewFile()) {

                    fis = new FileInputStream(tempFile);
                    fos = new FileOutputStream(localFile);

                    FileChannel src = fis.getChannel();
                    FileChannel dest = fos.getChannel();
                    long offset = 0;
                    long size = src.size();

                    // transferFrom may move fewer bytes than requested, so the loop continues from
                    // the running offset until size is reached. An empty temp file (size 0) breaks
                    // after the first call.
                    while (true) {
                        offset += dest.transferFrom(src, offset, size - offset);
                        if (offset >= size) {
                            break;
                        }
                        Logger.d(TAG, "Copied: " + offset + "/" + size);
                    }

                    // These streams are closed again in finally, and a second close has no effect.
                    fis.close();
                    fos.close();

                    Logger.d(TAG, "Copied: \n\t" + mTempPath + "\n\t" + mLocalPath);

                    success = true;

                } else {
                    Logger.d(TAG, "Failure copying");
                    return false;
                }

            } catch (IOException e) {
                e.printStackTrace();
                // A status is posted for I/O errors, and the temp file is still deleted below.
                notifyDownloadStatus(false, true, "Error copying file.");
            } finally {

                try {
                    if (fis != null) fis.close();
                    if (fos != null) fos.close();
                } catch (IOException e) {

                }
            }

            // Reached after a completed copy or a caught I/O error.
            deleteTempFile();

        } else {
            deleteTempFile();
            Logger.d(TAG, "Failure copying");
        }

        return success;
    }

    /**
     * Removes the temp file if it exists. The result of the delete is only logged.
     */
    private void deleteTempFile() {

        File tempFile = new File(mTempPath);

        Logger.d(TAG, "Deleting temp file");

        if (tempFile.exists()) {
            Logger.d(TAG, "Deleted: " + tempFile.delete());
        }

    }

    /**
     * The caller owns the registration. A listener is called for every later download until
     * removeDownloadCallback receives the same object.
     */
    public static void addDownloadCallback(DownloadCallback downloadCallback) {
        mDownloadCallbacks.add(downloadCallback);
    }

    public static void removeDownloadCallback(DownloadCallback downloadCallback) {
        mDownloadCallbacks.remove(downloadCallback);
    }

    /**
     * Every method is called on the main thread through mHandler posts.
     */
    public interface DownloadCallback {
        public void onDownloadSuccess(String remotePath, String localPath);

        public void onDownloadFailed(String remotePath, String message);

        public void onDownloadCancelled(String remotePath);

        public void onDownloadProgress(String remotePath, int percent);

        public void onDownloadStart(String remotePath);
    }

}
