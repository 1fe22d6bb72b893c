/*
 * Shared constants: a logging switch, download folders under the external storage root, the intent
 * extra key for a voice message, and enums whose numbers come from ordinals.
 */
package org.valmenix.app.global;

import android.os.Environment;

public class AppConstants {

    public static final boolean LOG = true;

    public static final String JGD_DIR = Environment.getExternalStorageDirectory() + "/JaiGuruDev/";
    public static final String JGD_DIR_TEMP = JGD_DIR + "Temp/";

    public static final String KEY_VOICE_MESSAGE = "voiceMessage";

    public enum REQUEST_CODE {

        DEFAULT, PLAY_SERVICES_RESOLUTION_REQUEST;

        public int code = ordinal();

    }

    public enum NotificationType {

        Download, Playing;

        /**
         * Gives Download id 1 and Playing id 2, so the two services' notifications never replace
         * each other.
         */
        public int id = ordinal() + 1;

    }

}
