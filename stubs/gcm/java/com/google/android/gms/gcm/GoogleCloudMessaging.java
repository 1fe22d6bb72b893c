/*
 * Stand-in for the GCM client's GoogleCloudMessaging (the library is not served by any registry
 * here, and the push service is not rebuilt). register() hands out a new registration id without
 * a server; messages arrive as RECEIVE broadcasts whose "message_type" extra gives their type.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging sInstance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    /**
     * Returns a new registration id; the stand-in needs no server for it.
     */
    public String register(String... senderIds) throws IOException {
        return "stand-in-" + UUID.randomUUID();
    }

    /**
     * The intent's "message_type" extra; a plain message has none.
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

}
