/*
 * Carries one feed post: ids, text, author, timestamps and date strings, position, comment count,
 * score, set, media url and size, type, team, a main-display flag, local path and a cached
 * distance. calcDistanceToMe measures from the post's own lat/lng to the static Common.lat/lng and
 * stores the metres in distanceToMe, which is parcelled with the rest. writeToParcel and the
 * Parcel constructor share one field order, and CREATOR ties the Parcel constructor to Android's
 * unparcelling.
 */
package com.bralerex.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.bralerex.common.Common;

/**
 * One post of the feed, passed between components as a Parcelable. Type 100 is an ad row.
 */
public class Post implements Parcelable {
    /**
     * Android finds this public static final CREATOR by name to rebuild Post objects and arrays of
     * them from a Parcel.
     */
    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };
    /**
     * Primitive fields start at 0 and strings at null after the no-argument constructor, so a Post
     * whose type was never set has type 0, not the ad type 100.
     */
    private long postId;
    private long tmpId;
    private String text;
    private long userId;
    private long create;
    private String datetime;
    private String shortDate;
    private double lat;
    private double lng;
    private int numComment;
    private int score;
    private int set;
    private String url;
    private int width;
    private int height;
    private int type;
    private long teamId;
    private int displayInMain;
    private String path;
    /** Metres from the post's position to Common.lat/lng; 0 until calcDistanceToMe runs. */
    private double distanceToMe;

    public Post() {

    }

    public long getPostId() {
        return postId;
    }

    public void setPostId(long postId) {
        this.postId = postId;
    }

    public long getTmpId() {
        return tmpId;
    }

    public void setTmpId(long tmpId) {
        this.tmpId = tmpId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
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

    public int getNumComment() {
        return numComment;
    }

    public void setNumComment(int numComment) {
        this.numComment = numComment;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getSet() {
        return set;
    }

    public void setSet(int set) {
        this.set = set;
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTeamId(long teamId) {
        this.teamId = teamId;
    }

    public int getDisplayInMain() {
        return displayInMain;
    }

    public void setDisplayInMain(int displayInMain) {
        this.displayInMain = displayInMain;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Sets distanceToMe to the metres from the post's lat/lng to Common.lat/lng.
     */
    public void calcDistanceToMe() {
        // distanceBetween puts the distance in metres into results[0]; one slot is enough because
        // no bearing is requested, and the float widens to double on assignment.
        float[] results = new float[1];
        // Unlike Message, which measures from the sender's position, this uses the post's own
        // lat/lng; Common.lat/lng are read at call time, so a later move leaves distanceToMe
        // unchanged until the next call.
        Location.distanceBetween(lat, lng, Common.lat, Common.lng, results);
        distanceToMe = results[0];
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    public Post(Parcel in) {
        // Positional reads in the same order and widths as writeToParcel; teamId is a long here,
        // so reading it with readInt would shift displayInMain, path and distanceToMe.
        this.postId = in.readLong();
        this.tmpId = in.readLong();
        this.text = in.readString();
        this.userId = in.readLong();
        this.create = in.readLong();
        this.datetime = in.readString();
        this.shortDate = in.readString();
        this.lat = in.readDouble();
        this.lng = in.readDouble();
        this.numComment = in.readInt();
        this.score = in.readInt();
        this.set = in.readInt();
        this.url = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.type = in.readInt();
        this.teamId = in.readLong();
        this.displayInMain = in.readInt();
        this.path = in.readString();
        this.distanceToMe = in.readDouble();
    }

    @Override
    public int describeContents() {
        // 0 declares no file descriptors in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // Defines Post's parcel layout, so a new field needs the same position in the Parcel
        // constructor; distanceToMe goes last, so a receiver keeps the distance computed on this
        // side.
        dest.writeLong(this.postId);
        dest.writeLong(this.tmpId);
        dest.writeString(this.text);
        dest.writeLong(this.userId);
        dest.writeLong(this.create);
        dest.writeString(this.datetime);
        dest.writeString(this.shortDate);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lng);
        dest.writeInt(this.numComment);
        dest.writeInt(this.score);
        dest.writeInt(this.set);
        dest.writeString(this.url);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.type);
        dest.writeLong(this.teamId);
        dest.writeInt(this.displayInMain);
        dest.writeString(this.path);
        dest.writeDouble(this.distanceToMe);
    }
}
