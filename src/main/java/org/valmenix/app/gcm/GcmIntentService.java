/*
 * Handles push intents on the IntentService worker thread, so database inserts run off the main
 * thread. Only ordinary data messages are parsed; send errors and deletions are just logged.
 * Parsing reads "id" to pick a kind and builds a VoiceMessage from the payload. A general message
 * is stored and then announced by a notification that opens the message list. A scheduled message
 * is stored and handed to the download service. Every path ends by releasing the wake lock held by
 * the broadcast receiver.
 */
package org.valmenix.app.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Random;

import org.valmenix.app.R;
import org.valmenix.app.db.models.VoiceMessage;
import org.valmenix.app.services.DownloadService;
import org.valmenix.app.ui.activities.MessagesListActivity;
import org.valmenix.app.utils.Logger;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GcmIntentService extends IntentService {

    private final String TAG = GcmIntentService.class.getSimpleName();

    public GcmIntentService() {
        // The name passed up becomes the name of the worker thread.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            // Since we're not using two way messaging, this is all we really
            // to check for
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Logger.d(TAG, "Send error : " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Logger.d(TAG, "Deleted messages on server: " + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Logger.i(TAG, "Received: " + extras.toString());
                // Only payloads of the plain message type reach the id parser.
                checkNotificationType(extras);
            }
        } else {
            Logger.i(TAG, "Received Empty push notification message");
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * A missing, empty or non-digit "id" leaves the type as Error, and the message is ignored. A
     * sign such as "-1" fails isDigitsOnly. A digit string beyond int range makes parseInt throw.
     */
    private void checkNotificationType(Bundle bundle) {
        GcmConstants.Notification type = GcmConstants.Notification.Error;
        String idStr = bundle.getString("id");
        if (!TextUtils.isEmpty(idStr) && TextUtils.isDigitsOnly(idStr)) {
            type = GcmConstants.Notification.fromId(Integer.parseInt(idStr));
        }
        switch (type) {
            case GeneralMessage:
                // A null result means the time field was missing or not all digits; nothing is
                // stored or shown in that case.
                VoiceMessage voiceMessage = getVoiceMessage(bundle, type);
                if (voiceMessage == null) {
                    Logger.i(TAG, "Error generating VoiceMessage object");
                } else {
                    // The row is inserted before the notification is posted, so it already exists
                    // when the list is opened from it.
                    voiceMessage.insertInDb();
                    Intent intent = new Intent(this, MessagesListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    sendNotification(intent, "JaiGuruDev: New Message", voiceMessage.getDescription(),true, true);
                }
                break;
            case ScheduledMessage:
                voiceMessage = getVoiceMessage(bundle, type);
                if (voiceMessage == null) {
                    Logger.i(TAG, "Error generating VoiceMessage object");
                } else {
                    voiceMessage.insertInDb();
                    // Scheduled messages post no notification here; the download service receives
                    // the stored message instead.
                    DownloadService.start(this, voiceMessage);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Sound and vibration use the system defaults only when their flags are true.
     */
    protected void sendNotification(Intent intent, String title, String message, boolean sound, boolean vibrate) {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // setFlags replaces the flag added by the caller. NEW_TASK is needed because the activity
        // is launched from outside an Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, all opening the same list.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message);

        // Tapping the notification dismisses it.
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(contentIntent);

        int defaults = 0;
        defaults = defaults | (vibrate ? NotificationCompat.DEFAULT_VIBRATE : 0);
        defaults = defaults | (sound ? NotificationCompat.DEFAULT_SOUND : 0);
        // With both flags true the defaults are DEFAULT_VIBRATE|DEFAULT_SOUND; with both false
        // they are 0, which gives a silent notification. The notify id comes from a time-seeded
        // Random, so a new notification usually gets its own slot instead of replacing the last
        // one.
        mBuilder.setDefaults(defaults);

        // Builds the notification and issues it.
        mNotificationManager.notify(new Random(System.currentTimeMillis()).nextInt(), mBuilder.build());
    }

    /**
     * Only the time field is required; name, url and description may come back null and are stored
     * as they are.
     */
    private VoiceMessage getVoiceMessage(Bundle bundle, GcmConstants.Notification type) {
        String name = bundle.getString(GcmConstants.KEY_NAME);
        String url = bundle.getString(GcmConstants.KEY_URL);
        String description = bundle.getString(GcmConstants.KEY_DESCRIPTION);
        String playTimeStr = bundle.getString(GcmConstants.KEY_TIME);
        VoiceMessage voiceMessage = null;
        if (!TextUtils.isEmpty(playTimeStr) && TextUtils.isDigitsOnly(playTimeStr)) {
            // The payload time is in seconds and is stored in milliseconds, so "90" becomes 90000.
            // A digit string beyond long range makes parseLong throw.
            long playTime = Long.parseLong(playTimeStr) * 1000;
            // Any kind other than ScheduledMessage is stored as General.
            VoiceMessage.Type voiceType = (type == GcmConstants.Notification.ScheduledMessage ?
                    VoiceMessage.Type.Scheduled : VoiceMessage.Type.General
            );
            voiceMessage = new VoiceMessage();
            voiceMessage.setName(name);
            voiceMessage.setUrl(url);
            voiceMessage.setDescription(description);
            voiceMessage.setPlayTime(playTime);
            voiceMessage.setType(voiceType);
        }
        return voiceMessage;
    }

}
