package com.bralerex.model;

/**
 * One app notification (a post or comment event), received from the server or through GCM.
 */
public class AppNotification {
    private long notificationId;
    private int type;
    private long created;
    private long from;
    private long userId;
    private String text;
    private long postId;
    private long commentId;
    private int read;

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getFrom() {
        return from;
    }

    public void setFrom(long from) {
        this.from = from;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getPostId() {
        return postId;
    }

    public void setPostId(long postId) {
        this.postId = postId;
    }

    public long getCommentId() {
        return commentId;
    }

    public void setCommentId(long commentId) {
        this.commentId = commentId;
    }

    public void setRead(int read) {
        this.read = read;
    }
}
