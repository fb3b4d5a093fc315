/*
 * Carries one session's id, device name, platform type and version, and last-active time. It is
 * filled by setters or rebuilt from a Parcel via CREATOR, with the Parcel constructor reading the
 * five fields in the order writeToParcel writes them.
 */
package com.bralerex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One logged-in session of the user, passed between components as a Parcelable.
 */
public class SessionActive implements Parcelable {
    /**
     * Android finds this public static final CREATOR by name to rebuild sessions and arrays of
     * them.
     */
    public static final Creator<SessionActive> CREATOR = new Creator<SessionActive>() {
        @Override
        public SessionActive createFromParcel(Parcel in) {
            return new SessionActive(in);
        }

        @Override
        public SessionActive[] newArray(int size) {
            return new SessionActive[size];
        }
    };
    private long sessionId;
    private String deviceName;
    private int platformType;
    private String platformVersion;
    private long lastActive;

    public SessionActive() {

    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getPlatformType() {
        return platformType;
    }

    public void setPlatformType(int platformType) {
        this.platformType = platformType;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    public long getLastActive() {
        return lastActive;
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    public SessionActive(Parcel in) {
        // Reads long, string, int, string, long; changing the types or order on one side without
        // the other assigns wrong values to every later field.
        this.sessionId = in.readLong();
        this.deviceName = in.readString();
        this.platformType = in.readInt();
        this.platformVersion = in.readString();
        this.lastActive = in.readLong();
    }

    @Override
    public int describeContents() {
        // 0 declares no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // The layout written here must stay in step with the Parcel constructor field for field.
        dest.writeLong(this.sessionId);
        dest.writeString(this.deviceName);
        dest.writeInt(this.platformType);
        dest.writeString(this.platformVersion);
        dest.writeLong(this.lastActive);
    }
}
