package org.valmenix.app.db.models;

import android.os.Parcel;
import android.os.Parcelable;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

import org.valmenix.app.db.BaseDbItem;
import org.valmenix.app.db.DataBaseHelper;
import org.valmenix.app.global.AppConstants;
import org.valmenix.app.utils.MediaUtils;

/**
 * A pushed voice message, stored by cupboard and passed between screens and services as a
 * Parcelable under the "voiceMessage" extra.
 */
public class VoiceMessage extends BaseDbItem implements Parcelable {

    /**
     * Stored by cupboard under its name.
     */
    public enum Type {
        General, Scheduled
    }

    private String name;
    private String url;
    private String description;
    private long playTime;
    private long downloadTime;
    private Type type;

    public VoiceMessage() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Milliseconds since the epoch.
     */
    public long getPlayTime() {
        return playTime;
    }

    public void setPlayTime(long playTime) {
        this.playTime = playTime;
    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * The local file that DownloadService saves the url to: JGD_DIR plus the url's file name.
     */
    public String getPath() {
        return AppConstants.JGD_DIR + MediaUtils.getFileName(url);
    }

    /**
     * Stores this message; one that already has an _id is updated in place.
     */
    public void insertInDb() {
        _id = cupboard().withDatabase(DataBaseHelper.getInstance().getDatabase()).put(this);
    }

    protected VoiceMessage(Parcel in) {
        _id = (Long) in.readValue(Long.class.getClassLoader());
        name = in.readString();
        url = in.readString();
        description = in.readString();
        playTime = in.readLong();
        downloadTime = in.readLong();
        type = (Type) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(_id);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeLong(playTime);
        dest.writeLong(downloadTime);
        dest.writeSerializable(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VoiceMessage> CREATOR = new Creator<VoiceMessage>() {
        @Override
        public VoiceMessage createFromParcel(Parcel in) {
            return new VoiceMessage(in);
        }

        @Override
        public VoiceMessage[] newArray(int size) {
            return new VoiceMessage[size];
        }
    };

}
