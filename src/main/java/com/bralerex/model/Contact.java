/*
 * Carries one user's int id and long userId, display name, avatar, formatted and raw phone
 * numbers, device contact id, modification time, mind text, status, last-online time, username,
 * relation type, team, position, rank and score. It is filled through setters after the
 * no-argument constructor, or rebuilt from a Parcel via CREATOR and the Parcel constructor. The
 * Parcel constructor and writeToParcel must list the fields in one shared order, since reads are
 * positional and a Parcel carries no names.
 */
package com.bralerex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One user as known to this device, stored in the contacts table and passed between components
 * as a Parcelable.
 */
public class Contact implements Parcelable {
    /**
     * Android finds this public static final CREATOR by name to rebuild Contact objects and arrays
     * of them from a Parcel.
     */
    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
    /**
     * id is an int and userId a long; they are separate values parcelled with different widths, so
     * their calls must stay readInt/writeInt and readLong/writeLong respectively.
     */
    private int id;
    private long userId;
    private String name;
    private String avatarThumb;
    /**
     * phoneNumber and phoneNumberRaw are kept and parcelled as two independent strings; this class
     * never derives one from the other.
     */
    private String phoneNumber;
    private String phoneNumberRaw;
    private int contactDeviceId;
    private long modified;
    private String mind;
    private int status;
    private long lastOnline;
    private String username;
    private int relType;
    /**
     * teamId is a long here, while Comment keeps an int teamId, so values copied between the two
     * pass through a narrowing or widening conversion.
     */
    private long teamId;
    private double lat;
    private double lng;
    private int rank;
    private int score;

    public Contact() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarThumb() {
        return avatarThumb;
    }

    public void setAvatarThumb(String avatarThumb) {
        this.avatarThumb = avatarThumb;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumberRaw() {
        return phoneNumberRaw;
    }

    public void setPhoneNumberRaw(String phoneNumberRaw) {
        this.phoneNumberRaw = phoneNumberRaw;
    }

    public int getContactDeviceId() {
        return contactDeviceId;
    }

    public void setContactDeviceId(int contactDeviceId) {
        this.contactDeviceId = contactDeviceId;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public String getMind() {
        return mind;
    }

    public void setMind(String mind) {
        this.mind = mind;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getLastOnline() {
        return lastOnline;
    }

    public void setLastOnline(long lastOnline) {
        this.lastOnline = lastOnline;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getRelType() {
        return relType;
    }

    public void setRelType(int relType) {
        this.relType = relType;
    }

    public long getTeamId() {
        return teamId;
    }

    public void setTeamId(long teamId) {
        this.teamId = teamId;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /**
     * The avatar is stored as given (an uploaded URL, a pokemon image URL or a local path), so
     * it is also the URL to load.
     */
    public String getUrlAvatar() {
        return avatarThumb;
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    public Contact(Parcel in) {
        // Reads positionally: first the int id, then the long userId, and so on in the exact
        // sequence writeToParcel uses; a type mismatch such as reading teamId with readInt would
        // shift every later field.
        this.id = in.readInt();
        this.userId = in.readLong();
        this.name = in.readString();
        this.avatarThumb = in.readString();
        this.phoneNumber = in.readString();
        this.phoneNumberRaw = in.readString();
        this.contactDeviceId = in.readInt();
        this.modified = in.readLong();
        this.mind = in.readString();
        this.status = in.readInt();
        this.lastOnline = in.readLong();
        this.username = in.readString();
        this.relType = in.readInt();
        this.teamId = in.readLong();
        this.lat = in.readDouble();
        this.lng = in.readDouble();
        this.rank = in.readInt();
        this.score = in.readInt();
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // The order here defines Contact's parcel layout, so adding a field means putting the
        // write here and the matching read in the Parcel constructor at the same position; null
        // strings are written as null and read back as null.
        dest.writeInt(this.id);
        dest.writeLong(this.userId);
        dest.writeString(this.name);
        dest.writeString(this.avatarThumb);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.phoneNumberRaw);
        dest.writeInt(this.contactDeviceId);
        dest.writeLong(this.modified);
        dest.writeString(this.mind);
        dest.writeInt(this.status);
        dest.writeLong(this.lastOnline);
        dest.writeString(this.username);
        dest.writeInt(this.relType);
        dest.writeLong(this.teamId);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lng);
        dest.writeInt(this.rank);
        dest.writeInt(this.score);
    }
}
