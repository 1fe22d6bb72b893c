/*
 * Maps the numeric "id" carried in a push payload to a notification kind, and names the payload
 * keys that are read to build a message.
 */
package org.valmenix.app.gcm;

/**
 * Class represents the constants of GCM.
 */
public class GcmConstants {

    public enum Notification {
        Error(0),
        GeneralMessage(1),
        ScheduledMessage(2);

        int id;

        Notification(int id) {
            this.id = id;
        }

        /**
         * Linear scan over the values; any unmatched id, such as 7, returns Error rather than
         * null, so callers can switch on the result directly.
         */
        public static Notification fromId(int id) {
            for (Notification notification : Notification.values()) {
                if (notification.id == id) {
                    return notification;
                }
            }
            return Error;
        }

    }

    public static final String KEY_NAME = "name";
    public static final String KEY_TIME = "time";
    public static final String KEY_URL = "url";
    public static final String KEY_DESCRIPTION = "desc";

}
