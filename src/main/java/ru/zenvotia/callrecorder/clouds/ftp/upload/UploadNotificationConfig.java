/*
 * Holds how an upload's notification looks and behaves: title, icon, whether it clears itself
 * after success, cancel or error, and the intent a tap starts. The public setters are for whoever
 * builds the request, while the getters are package-private for the upload package. writeToParcel
 * and the private Parcel constructor let the config travel inside an intent, so both must handle
 * the fields in the same order.
 */
package ru.zenvotia.callrecorder.clouds.ftp.upload;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the progress notification of an upload shows and what a tap on it starts. Travels to
 * UploadService inside the request's intent.
 */
public class UploadNotificationConfig implements Parcelable {

    private String title;
    /**
     * Defaults to the platform's upload icon; title and clickIntent start as null and the three
     * auto-clear flags as false.
     */
    private int icon = android.R.drawable.stat_sys_upload;
    private boolean autoClearOnSuccess;
    private boolean autoClearOnCancel;
    private boolean autoClearOnError;
    private Intent clickIntent;

    public UploadNotificationConfig() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setAutoClearOnSuccess(boolean autoClearOnSuccess) {
        this.autoClearOnSuccess = autoClearOnSuccess;
    }

    public void setAutoClearOnCancel(boolean autoClearOnCancel) {
        this.autoClearOnCancel = autoClearOnCancel;
    }

    public void setAutoClearOnError(boolean autoClearOnError) {
        this.autoClearOnError = autoClearOnError;
    }

    public void setClickIntent(Intent clickIntent) {
        this.clickIntent = clickIntent;
    }

    String getTitle() {
        return title;
    }

    int getIcon() {
        return icon;
    }

    boolean isAutoClearOnSuccess() {
        return autoClearOnSuccess;
    }

    boolean isAutoClearOnCancel() {
        return autoClearOnCancel;
    }

    boolean isAutoClearOnError() {
        return autoClearOnError;
    }

    Intent getClickIntent() {
        return clickIntent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(title);
        parcel.writeInt(icon);
        // Each boolean is written as one byte, 1 for true and 0 for false, and read back by
        // comparing with 1.
        parcel.writeByte((byte) (autoClearOnSuccess ? 1 : 0));
        parcel.writeByte((byte) (autoClearOnCancel ? 1 : 0));
        parcel.writeByte((byte) (autoClearOnError ? 1 : 0));
        // The click intent is nested as a Parcelable, and a null intent comes back as null.
        parcel.writeParcelable(clickIntent, flags);
    }

    /**
     * Reads in exactly the order writeToParcel writes: title, icon, the three flags, then the
     * intent. Changing one side without the other shifts every later field.
     */
    private UploadNotificationConfig(Parcel in) {
        title = in.readString();
        icon = in.readInt();
        autoClearOnSuccess = in.readByte() == 1;
        autoClearOnCancel = in.readByte() == 1;
        autoClearOnError = in.readByte() == 1;
        // Intent's class loader is passed so the nested Intent can be recreated when the parcel is
        // read.
        clickIntent = in.readParcelable(Intent.class.getClassLoader());
    }

    /**
     * Parcelable requires this public static CREATOR to rebuild the config from a parcel, such as
     * the intent extras UploadService receives.
     */
    public static final Creator<UploadNotificationConfig> CREATOR = new Creator<UploadNotificationConfig>() {
        @Override
        public UploadNotificationConfig createFromParcel(Parcel in) {
            return new UploadNotificationConfig(in);
        }

        @Override
        public UploadNotificationConfig[] newArray(int size) {
            return new UploadNotificationConfig[size];
        }
    };
}
