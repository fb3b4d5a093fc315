/*
 * Holds the summary of one conversation: the last message's text and type, time values, unread
 * count, sender and message ids, and delivery and seen markers. It can pass between Android
 * components through Parcel, and copy gives a duplicate made field by field. The Parcel
 * constructor and writeToParcel must handle the same sixteen fields in the same order with the
 * same primitive types, and copy lists the same fields as well. A field added to only one of these
 * three gives a wrong read or a wrong copy. isReceiver makes its decision from lastMsgType alone.
 */
package com.bralerex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bralerex.common.Constant;

public class Conversation implements Parcelable{
    /**
     * Android's Parcel machinery finds this by name, so it must stay public, static, final and
     * called CREATOR.
     */
    public static final Creator<Conversation> CREATOR = new Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which consumes the fields in writeToParcel's
            // order.
            return new Conversation(in);
        }

        @Override
        public Conversation[] newArray(int size) {
            // Only allocates the array; every slot starts as null.
            return new Conversation[size];
        }
    };
    private int id;
    private long conId;
    /** Tin nhắn cuối cùng của đoạn hội thoại này */
    private String text;
    /** Loại tin nhắn cuối */
    private int lastMsgType;
    /**
     * A separate value from lastMsgType; isReceiver never reads it.
     */
    private int type;
    private String datetime;
    private int status;
    private long modified;
    /**
     * A plain int that nothing in this class raises or lowers; callers set it through setUnread.
     */
    private int unread;
    private long lastSenderId;
    private long lastMsgId;
    private long lastSync;
    private String shortDate;
    /**
     * The three lastCreatedMsg values are stored and copied as given; nothing here relates them to
     * each other or to lastMsgId.
     */
    private long lastCreatedMsgDelivered;
    private long lastCreatedMsgSeen;
    private long lastCreatedMsg;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getConId() {
        return conId;
    }

    public void setConId(long conId) {
        this.conId = conId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getLastMsgType() {
        return lastMsgType;
    }

    public void setLastMsgType(int lastMsgType) {
        this.lastMsgType = lastMsgType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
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

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public long getLastSenderId() {
        return lastSenderId;
    }

    public void setLastSenderId(long lastSenderId) {
        this.lastSenderId = lastSenderId;
    }

    public long getLastMsgId() {
        return lastMsgId;
    }

    public void setLastMsgId(long lastMsgId) {
        this.lastMsgId = lastMsgId;
    }

    public long getLastSync() {
        return lastSync;
    }

    public void setLastSync(long lastSync) {
        this.lastSync = lastSync;
    }

    public String getShortDate() {
        return shortDate;
    }

    public void setShortDate(String shortDate) {
        this.shortDate = shortDate;
    }

    public long getLastCreatedMsgDelivered() {
        return lastCreatedMsgDelivered;
    }

    public void setLastCreatedMsgDelivered(long lastCreatedMsgDelivered) {
        this.lastCreatedMsgDelivered = lastCreatedMsgDelivered;
    }

    public long getLastCreatedMsgSeen() {
        return lastCreatedMsgSeen;
    }

    public void setLastCreatedMsgSeen(long lastCreatedMsgSeen) {
        this.lastCreatedMsgSeen = lastCreatedMsgSeen;
    }

    public long getLastCreatedMsg() {
        return lastCreatedMsg;
    }

    public void setLastCreatedMsg(long lastCreatedMsg) {
        this.lastCreatedMsg = lastCreatedMsg;
    }

    // Message types that denote a received message
    public boolean isReceiver() {
        // Gives true only when lastMsgType equals one of these five Constant codes, and false for
        // any other value. lastSenderId plays no part in the check.
        return (lastMsgType == Constant.type_msg_text_to
                || lastMsgType == Constant.type_msg_photo_to
                || lastMsgType == Constant.type_msg_sticker_to
                || lastMsgType == Constant.type_msg_voice_to
                || lastMsgType == Constant.type_msg_location_to);
    }

    /**
     * Leaves every number at 0 and every String null until setters or copy fill them.
     */
    public Conversation() {

    }

    /**
     * Reads the source through its getters and writes the new object's fields directly. A null
     * argument throws NullPointerException at the first getter. The Strings are shared, which is
     * harmless because String is immutable, and later setter calls on either object don't affect
     * the other.
     */
    public static Conversation copy(Conversation conversation){
        Conversation newConversation = new Conversation();
        newConversation.id = conversation.getId();
        newConversation.conId = conversation.getConId();
        newConversation.text = conversation.getText();
        newConversation.lastMsgType = conversation.getLastMsgType();
        newConversation.type = conversation.getType();
        newConversation.datetime = conversation.getDatetime();
        newConversation.status = conversation.getStatus();
        newConversation.modified = conversation.getModified();
        newConversation.unread = conversation.getUnread();
        newConversation.lastSenderId = conversation.getLastSenderId();
        newConversation.lastMsgId = conversation.getLastMsgId();
        newConversation.lastSync = conversation.getLastSync();
        newConversation.shortDate = conversation.getShortDate();
        newConversation.lastCreatedMsgDelivered = conversation.getLastCreatedMsgDelivered();
        newConversation.lastCreatedMsgSeen = conversation.getLastCreatedMsgSeen();
        newConversation.lastCreatedMsg = conversation.getLastCreatedMsg();
        return newConversation;
    }

    /**
     * Read order and types must mirror writeToParcel exactly: int, long, String, int, int, String,
     * int, long, int, long, long, long, String, long, long, long. A single mismatch shifts every
     * later field.
     */
    public Conversation(Parcel in){
        this.id = in.readInt();
        this.conId= in.readLong();
        // readString gives back null when writeString stored a null text, so null Strings survive
        // the round trip.
        this.text = in.readString();
        this.lastMsgType = in.readInt();
        this.type = in.readInt();
        this.datetime = in.readString();
        this.status = in.readInt();
        this.modified= in.readLong();
        this.unread = in.readInt();
        this.lastSenderId= in.readLong();
        this.lastMsgId = in.readLong();
        this.lastSync = in.readLong();
        this.shortDate = in.readString();
        this.lastCreatedMsgDelivered = in.readLong();
        this.lastCreatedMsgSeen = in.readLong();
        this.lastCreatedMsg = in.readLong();
    }

    @Override
    public int describeContents() {
        // 0 because only primitives and Strings are written, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // The flag is not consulted, so the same bytes are written in every context.
        dest.writeInt(this.id);
        dest.writeLong(this.conId);
        dest.writeString(this.text);
        dest.writeInt(this.lastMsgType);
        dest.writeInt(this.type);
        dest.writeString(this.datetime);
        dest.writeInt(this.status);
        dest.writeLong(this.modified);
        dest.writeInt(this.unread);
        dest.writeLong(this.lastSenderId);
        dest.writeLong(this.lastMsgId);
        dest.writeLong(this.lastSync);
        dest.writeString(this.shortDate);
        dest.writeLong(this.lastCreatedMsgDelivered);
        dest.writeLong(this.lastCreatedMsgSeen);
        dest.writeLong(this.lastCreatedMsg);
    }

}
