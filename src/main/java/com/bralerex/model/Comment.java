/*
 * Carries one comment of a post: its own, post, parent and temporary ids, text, author, creation
 * time and date strings, position, team, type and an attached media item's url, size and local
 * path. Callers fill it through the no-argument constructor and setters, and Android rebuilds it
 * from a Parcel through CREATOR, which calls the Parcel constructor. writeToParcel and that
 * constructor must handle the same fields in the same order, because a Parcel carries no field
 * names.
 */
package com.bralerex.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One comment of a post, passed between components as a Parcelable.
 */
public class Comment implements Parcelable {
    /**
     * Android looks up this exact public static final field named CREATOR to rebuild Comment
     * objects and arrays of them from a Parcel, so renaming it or making it non-static breaks
     * unparcelling.
     */
    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
    /**
     * Every id and number field is a primitive, so a Comment built with the no-argument
     * constructor starts with all of them at 0 and every String field at null until a setter runs.
     */
    private long commentId;
    private long postId;
    private long parentId;
    private long tmpId;
    private String text;
    private long userId;
    private long create;
    private String datetime;
    private String shortDate;
    private double lat;
    private double lng;
    private int teamId;
    private int type;
    private String url;
    private int width;
    private int height;
    private String path;

    public Comment() {

    }

    public long getCommentId() {
        return commentId;
    }

    public void setCommentId(long commentId) {
        this.commentId = commentId;
    }

    public long getPostId() {
        return postId;
    }

    public void setPostId(long postId) {
        this.postId = postId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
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

    public void setTeamId(int teamId) {
        this.teamId = teamId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    public Comment(Parcel in) {
        // Each read takes the next value in sequence, so skipping a field or swapping two reads of
        // the same type gives later fields wrong values with no error; readString returns null
        // where null was written.
        this.commentId = in.readLong();
        this.postId = in.readLong();
        this.parentId = in.readLong();
        this.tmpId = in.readLong();
        this.text = in.readString();
        this.userId = in.readLong();
        this.create = in.readLong();
        this.datetime = in.readString();
        this.shortDate = in.readString();
        this.lat = in.readDouble();
        this.lng = in.readDouble();
        this.teamId = in.readInt();
        this.type = in.readInt();
        this.url = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.path = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // Writes fields in a fixed order that the Parcel constructor matches, so a new field must
        // be added at the same position in both; writeString accepts a null text, url or path.
        dest.writeLong(this.commentId);
        dest.writeLong(this.postId);
        dest.writeLong(this.parentId);
        dest.writeLong(this.tmpId);
        dest.writeString(this.text);
        dest.writeLong(this.userId);
        dest.writeLong(this.create);
        dest.writeString(this.datetime);
        dest.writeString(this.shortDate);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lng);
        dest.writeInt(this.teamId);
        dest.writeInt(this.type);
        dest.writeString(this.url);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.path);
    }
}
