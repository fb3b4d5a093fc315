/*
 * Carries one chat message: ids, text and type, sender and receiver, timestamps and date strings,
 * status, conversation id and type, media url, path and size, a shared location, the sender's
 * position and a cached distance. The three-argument constructor sets only from, to and senderId,
 * leaving everything else at 0 or null. calcDistanceToMe reads the sender's position and the
 * static Common.lat/lng and stores the result, which getDistanceToMe returns and which is also
 * parcelled so it survives transfer between components. Fields travel through a Parcel in one
 * fixed order shared by writeToParcel and the Parcel constructor.
 */
package com.bralerex.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.bralerex.common.Common;

/**
 * One chat message, stored in the messages table (private chats) or kept in memory (public and
 * team chats), and passed between components as a Parcelable.
 */
public class Message implements Parcelable {
    /**
     * Android finds this public static final CREATOR by name to rebuild Message objects and arrays
     * of them from a Parcel.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
    /**
     * id is an int and msgId a long; both are parcelled, so each must keep its own read and write
     * width.
     */
    private int id;
    private long msgId;
    private String text;
    private int msgType;
    private long from;
    private long to;
    private long senderId;
    private long create;
    private String datetime;
    private String shortDate;
    private int status;
    private long modified;
    private long conId;
    private int conType;
    private String path;
    private String url;
    private int width;
    private int height;
    /** Shared location of a location message. */
    private double lat;
    private double lng;
    /** Sender's position when the message was sent. */
    private double msgLat;
    private double msgLng;
    /** Metres from the sender's position to Common.lat/lng; 0 until calcDistanceToMe runs. */
    private double distanceToMe;

    public Message() {

    }

    /**
     * Starts a message with its endpoints and sender set; every other field stays at its default 0
     * or null until a setter runs.
     */
    public Message(long from, long to, long senderId) {
        this.from = from;
        this.to = to;
        this.senderId = senderId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public long getFrom() {
        return from;
    }

    public void setFrom(long from) {
        this.from = from;
    }

    public long getTo() {
        return to;
    }

    public void setTo(long to) {
        this.to = to;
    }

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public long getCreate() {
        return create;
    }

    public void setCreate(long create) {
        this.create = create;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getShortDate() {
        return shortDate;
    }

    public void setShortDate(String shortDate) {
        this.shortDate = shortDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public long getConId() {
        return conId;
    }

    public void setConId(long conId) {
        this.conId = conId;
    }

    public int getConType() {
        return conType;
    }

    public void setConType(int conType) {
        this.conType = conType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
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

    public void setMsgLat(double msgLat) {
        this.msgLat = msgLat;
    }

    public void setMsgLng(double msgLng) {
        this.msgLng = msgLng;
    }

    public double getDistanceToMe() {
        return distanceToMe;
    }

    /**
     * The photo URL to load when there is no local path. The url is already absolute (base_url plus
     * the upload path), so it is returned as is.
     */
    public String getFullUrlTmp() {
        return url;
    }

    /**
     * Sets distanceToMe to the metres from the sender's position to Common.lat/lng.
     */
    public void calcDistanceToMe() {
        // Location.distanceBetween writes the distance in metres into results[0] as a float, which
        // widens to double when stored; one slot is enough because no bearing is requested.
        float[] results = new float[1];
        // The result depends on Common.lat/lng at call time; if those change afterwards,
        // distanceToMe keeps the old value until this runs again.
        Location.distanceBetween(msgLat, msgLng, Common.lat, Common.lng, results);
        distanceToMe = results[0];
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    public Message(Parcel in) {
        // Reads in write order: every readInt, readLong, readString and readDouble must match the
        // call used in writeToParcel, or each later field is shifted; distanceToMe is the last
        // value.
        this.id = in.readInt();
        this.msgId = in.readLong();
        this.text = in.readString();
        this.msgType = in.readInt();
        this.from = in.readLong();
        this.to = in.readLong();
        this.senderId = in.readLong();
        this.create = in.readLong();
        this.datetime = in.readString();
        this.shortDate = in.readString();
        this.status = in.readInt();
        this.modified = in.readLong();
        this.conId = in.readLong();
        this.conType = in.readInt();
        this.path = in.readString();
        this.url = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.lat = in.readDouble();
        this.lng = in.readDouble();
        this.msgLat = in.readDouble();
        this.msgLng = in.readDouble();
        this.distanceToMe = in.readDouble();
    }

    @Override
    public int describeContents() {
        // 0 declares no file descriptors in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // Defines the parcel layout, so a new field goes at the same position here and in the
        // Parcel constructor; distanceToMe is written too, so a receiver sees the distance
        // computed on this side without recalculating it.
        dest.writeInt(this.id);
        dest.writeLong(this.msgId);
        dest.writeString(this.text);
        dest.writeInt(this.msgType);
        dest.writeLong(this.from);
        dest.writeLong(this.to);
        dest.writeLong(this.senderId);
        dest.writeLong(this.create);
        dest.writeString(this.datetime);
        dest.writeString(this.shortDate);
        dest.writeInt(this.status);
        dest.writeLong(this.modified);
        dest.writeLong(this.conId);
        dest.writeInt(this.conType);
        dest.writeString(this.path);
        dest.writeString(this.url);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lng);
        dest.writeDouble(this.msgLat);
        dest.writeDouble(this.msgLng);
        dest.writeDouble(this.distanceToMe);
    }
}
