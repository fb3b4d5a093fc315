/*
 * Stores the chat app's contacts, conversations and messages in one local SQLite database and maps
 * rows to and from the Contact, Conversation and Message models. getInstance hands out one shared
 * helper. Its constructor opens the writable database, which makes SQLite run onCreate or
 * onUpgrade before any query. Each model has a pair of private mappers: one builds ContentValues
 * for insert and update, and the other reads a SELECT * cursor by column position, so the column
 * order in the CREATE TABLE statements must match the indexes those readers use. Queries that
 * exclude or match the current user read Common.userId, and genNotificationInfo combines unread
 * conversations and unseen messages into one notification summary.
 */
package com.bralerex.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.bralerex.activity.ChatActivity;
import com.bralerex.activity.HomeActivity;
import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.go.chat.R;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Contact;
import com.bralerex.model.Conversation;
import com.bralerex.model.Message;
import com.bralerex.model.NotificationInfo;

import java.util.ArrayList;
import java.util.List;

public class DBHandler extends SQLiteOpenHelper {

    private static final String DB_NAME = "app.db";
    /**
     * Raising this makes SQLite call onUpgrade with the stored and new versions; only the step
     * from 1 to 2 is handled there.
     */
    private static final int DB_VERSION = 2;
    /**
     * Opened once in the constructor and kept open for every query in this class.
     */
    private SQLiteDatabase db;
    /**
     * Volatile so the double-checked locking in getInstance never hands a partly built instance to
     * another thread.
     */
    private static volatile DBHandler dbHandler;

    /**
     * Creates the helper on the first call and returns the same one afterwards; only the first
     * call's context is used to build it, and later contexts are ignored.
     */
    public static DBHandler getInstance(Context context){
        if(dbHandler == null){
            synchronized (DBHandler.class){
                if(dbHandler == null){
                    dbHandler = new DBHandler(context);
                }
            }
        }
        return dbHandler;
    }

    public DBHandler(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Opening here forces onCreate or onUpgrade to run now, so every later method can use db
        // directly.
        this.db = this.getWritableDatabase();
    }

    /**
     * Runs only when the database file has no version yet and builds the three tables and their
     * indexes. team_id is listed last in contacts, so a freshly created table has the same column
     * order as one upgraded by the ALTER in onUpgrade, which appends the column at the end.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS contacts(id INTEGER PRIMARY KEY,user_id INTEGER, name TEXT, avatar TEXT, phone_number TEXT, phone_number_raw TEXT, contact_device_id INTEGER, modified INTEGER, mind TEXT, status INTEGER, last_online INTEGER, username TEXT, reltype INTEGER, team_id INTEGER); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS conversations(id INTEGER PRIMARY KEY,con_id INTEGER, text TEXT, type INTEGER, datetime TEXT, status INTEGER,modified INTEGER,unread INTEGER,last_sender_id INTEGER, last_msg_type INTEGER, last_msg_id INTEGER, last_sync INTEGER, last_created_msg_delivered INTEGER, last_created_msg_seen INTEGER, last_created_msg INTEGER);");
        db.execSQL(MessageConstant.CREATE_TABLE);

        // conversation_index serves the con_id lookup in getConversation and message_index the
        // msg_id lookup in getMessage; plain CREATE INDEX, without IF NOT EXISTS, relies on
        // onCreate running once per database.
        db.execSQL("CREATE INDEX contact_index ON contacts(id)");
        db.execSQL("CREATE INDEX conversation_index ON conversations(con_id)");
        db.execSQL(MessageConstant.CREATE_INDEX);

    }

    /**
     * Empties all three tables but keeps their schema and indexes; the keys are INTEGER PRIMARY
     * KEY without AUTOINCREMENT, so new rows may reuse row ids, starting again at 1.
     */
    public void clearData(){
        db.execSQL("DELETE FROM contacts");
        db.execSQL("DELETE FROM conversations");
        db.execSQL(MessageConstant.DELETE_TABLE);
    }

    /**
     * Only the step from version 1 to 2 does work: it appends team_id with default 0, so existing
     * contacts read back team 0. A failing ALTER is only printed, and the helper still records the
     * new version, so the step is not retried on the next open.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int old, int newVer) {
        if(newVer >=2 && old ==1){
            try {
                sqLiteDatabase.execSQL("ALTER TABLE contacts ADD COLUMN team_id INTEGER DEFAULT 0");
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves out id, so inserts get an SQLite-assigned row id and updates never change the key;
     * the avatar column is filled from the avatar thumbnail.
     */
    private ContentValues genContentValuesContact(Contact contact){
        ContentValues values = new ContentValues();
        values.put("user_id",contact.getUserId());
        values.put("name",contact.getName());
        values.put("avatar",contact.getAvatarThumb());
        values.put("phone_number",contact.getPhoneNumber());
        values.put("phone_number_raw",contact.getPhoneNumberRaw());
        values.put("contact_device_id",contact.getContactDeviceId());
        values.put("modified",contact.getModified());
        values.put("mind",contact.getMind());
        values.put("status",contact.getStatus());
        values.put("last_online",contact.getLastOnline());
        values.put("username",contact.getUsername());
        values.put("reltype",contact.getRelType());
        values.put("team_id",contact.getTeamId());
        return values;
    }

    /**
     * Reads by column position in the contacts CREATE order, id at 0 through team_id at 13, so it
     * only works on SELECT * rows; adding or reordering columns means shifting these indexes.
     */
    private Contact genContactFromCursor(Cursor cursor){
        Contact contact = new Contact();
        contact.setId(cursor.getInt(0));
        contact.setUserId(cursor.getLong(1));
        contact.setName(cursor.getString(2));
        contact.setAvatarThumb(cursor.getString(3));
        contact.setPhoneNumber(cursor.getString(4));
        contact.setPhoneNumberRaw(cursor.getString(5));
        contact.setContactDeviceId(cursor.getInt(6));
        contact.setModified(cursor.getLong(7));
        contact.setMind(cursor.getString(8));
        contact.setStatus(cursor.getInt(9));
        contact.setLastOnline(cursor.getLong(10));
        contact.setUsername(cursor.getString(11));
        contact.setRelType(cursor.getInt(12));
        contact.setTeamId(cursor.getLong(13));
        return contact;
    }

    public void insertContact(Contact contact){
        ContentValues values = genContentValuesContact(contact);
        // db.insert returns the new row id, or -1 on failure; storing it lets updateContact find
        // the row later, while -1 makes updateContact skip this contact. The long is narrowed to
        // int.
        contact.setId((int) db.insert("contacts", null, values));
    }

    public void updateContact(Contact contact){
        int id = contact.getId();
        // Objects never stored (id 0) or whose insert failed (id -1) are skipped.
        if(id>0){
            String where	= "id=?";
            String [] wArg 	= { String.valueOf(id) };
            ContentValues values = genContentValuesContact(contact);
            db.update("contacts", values, where, wArg);
        }
    }

    /**
     * Returns the first row whose user_id matches, or null when none does; the cursor is closed on
     * both paths.
     */
    public Contact getContact(long uid) {
        Contact contact = null;
        String sql = "SELECT * FROM contacts WHERE user_id = " + uid;
        Cursor cursor = db.rawQuery(sql, null);
        if(cursor != null){
            if(cursor.moveToFirst()){
                contact = genContactFromCursor(cursor);
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }else if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return contact;
    }

    /**
     * Matches phone_number exactly, not phone_number_raw; a null number returns null without
     * querying, and when several rows share a number only one is returned.
     */
    public Contact getContactByPhoneNumber(String phoneNumber) {
        Contact contact = null;
        if (phoneNumber == null) {
            return contact;
        }
        String sql = "SELECT * FROM contacts WHERE phone_number = ?";
        String [] wArg 	= { phoneNumber };
        Cursor cursor = db.rawQuery(sql, wArg);
        if(cursor != null){
            if(cursor.moveToFirst()){
                contact = genContactFromCursor(cursor);
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }else if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return contact;
    }

    /**
     * Returns every contact sorted by name; the do-while runs only after moveToFirst succeeds, so
     * an empty table gives an empty list.
     */
    public List<Contact> getListAllContact() {
        List<Contact> contacts = new ArrayList<>();
        String sql = "SELECT * FROM contacts ORDER BY name ASC";
        Cursor cursor = db.rawQuery(sql, null);
        if(cursor != null){
            if(cursor.moveToFirst()){
                do{
                    Contact contact = genContactFromCursor(cursor);
                    contacts.add(contact);
                }while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return contacts;
    }

    public List<Contact> getListFollowing() {
        List<Contact> contacts = new ArrayList<>();
        // Common.userId is concatenated into the SQL text, so its value at call time decides which
        // row is excluded; only reltype 1 rows are kept.
        String sql = "SELECT * FROM contacts WHERE user_id <> "+Common.userId+ " AND reltype =1 ORDER BY name ASC";
        Cursor cursor = db.rawQuery(sql, null);
        if(cursor != null){
            if(cursor.moveToFirst()){
                do{
                    Contact contact = genContactFromCursor(cursor);
                    contacts.add(contact);
                }while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return contacts;
    }

    /**
     * Keeps contacts with a positive user_id other than Common.userId; together with
     * getListAllContactNoUseApp this splits contacts by user_id, and rows with a negative user_id
     * fall into neither list.
     */
    public List<Contact> getListAllContactUseApp() {
        List<Contact> contacts = new ArrayList<>();
        String sql = "SELECT * FROM contacts WHERE user_id <> "+ Common.userId+" AND user_id >0 ORDER BY name ASC";
        Cursor cursor = db.rawQuery(sql, null);
        if(cursor != null){
            if(cursor.moveToFirst()){
                do{
                    Contact contact = genContactFromCursor(cursor);
                    contacts.add(contact);
                }while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return contacts;
    }
    /**
     * Returns only contacts whose user_id is exactly 0, sorted by name.
     */
    public List<Contact> getListAllContactNoUseApp() {
        List<Contact> contacts = new ArrayList<>();
        String sql = "SELECT * FROM contacts WHERE user_id =0 ORDER BY name ASC";
        Cursor cursor = db.rawQuery(sql, null);
        if(cursor != null){
            if(cursor.moveToFirst()){
                do{
                    Contact contact = genContactFromCursor(cursor);
                    contacts.add(contact);
                }while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return contacts;
    }

    /**
     * Uses the same columns as the batch INSERT in insertMessages and leaves out id, so a new row
     * gets an SQLite row id.
     */
    private ContentValues genContentValuesMessage(Message msg){
        ContentValues values = new ContentValues();
        values.put(MessageConstant.MSG_ID,msg.getMsgId());
        values.put(MessageConstant.TEXT,msg.getText());
        values.put(MessageConstant.MSG_TYPE,msg.getMsgType());
        values.put(MessageConstant.FROM,msg.getFrom());
        values.put(MessageConstant.TO,msg.getTo());
        values.put(MessageConstant.SENDER,msg.getSenderId());
        values.put(MessageConstant.CREATED,msg.getCreate());
        values.put(MessageConstant.DATETIME,msg.getDatetime());
        values.put(MessageConstant.SHORT_DATE, msg.getShortDate());
        values.put(MessageConstant.STATUS,msg.getStatus());
        values.put(MessageConstant.MODIFIED,msg.getModified());
        values.put(MessageConstant.CON_ID,msg.getConId());
        values.put(MessageConstant.CON_TYPE,msg.getConType());
        values.put(MessageConstant.PATH,msg.getPath());
        values.put(MessageConstant.URL,msg.getUrl());
        values.put(MessageConstant.WIDTH,msg.getWidth());
        values.put(MessageConstant.HEIGHT,msg.getHeight());
        values.put(MessageConstant.LAT,msg.getLat());
        values.put(MessageConstant.LNG,msg.getLng());
        return values;
    }

    /**
     * Reads by position in MessageConstant.CREATE_TABLE order: 0 is id, 1 is msg_id, and so on up
     * to 19 for lng. lat and lng use getDouble, which returns the stored number whether SQLite
     * kept it as integer or real.
     */
    private Message genMessageFromCursor(Cursor cursor){
        Message message = new Message();
        message.setId(cursor.getInt(0));
        message.setMsgId(cursor.getLong(1));
        message.setText(cursor.getString(2));
        message.setMsgType(cursor.getInt(3));
        message.setFrom(cursor.getLong(4));
        message.setTo(cursor.getLong(5));
        message.setSenderId(cursor.getLong(6));
        message.setCreate(cursor.getLong(7));
        message.setDatetime(cursor.getString(8));
        message.setShortDate(cursor.getString(9));
        message.setStatus(cursor.getInt(10));
        message.setModified(cursor.getLong(11));
        message.setConId(cursor.getLong(12));
        message.setConType(cursor.getInt(13));
        message.setPath(cursor.getString(14));
        message.setUrl(cursor.getString(15));
        message.setWidth(cursor.getInt(16));
        message.setHeight(cursor.getInt(17));
        message.setLat(cursor.getDouble(18));
        message.setLng(cursor.getDouble(19));
        return message;
    }

    /**
     * Returns the new row id narrowed to int, or -1 if the insert failed; unlike insertContact, it
     * does not write the id back onto msg.
     */
    public int insertMessage(Message msg){
        ContentValues values = genContentValuesMessage(msg);
        return (int) db.insert(MessageConstant.TABLE_NAME,null, values);
    }

    /**
     * Inserts all messages in one transaction with one compiled statement reused for every row.
     * Any exception is printed; because setTransactionSuccessful is then skipped, endTransaction
     * rolls back the whole batch, so the list is stored wholly or not at all.
     */
    public void insertMessages(List<Message> list){
        try {
            db.beginTransaction();
            // Placeholders 1 to 19 follow the column order listed here, and the bind indexes below
            // must match it.
            String sql = "INSERT INTO " + MessageConstant.TABLE_NAME + " (" +
                    MessageConstant.MSG_ID + "," +
                    MessageConstant.TEXT + "," +
                    MessageConstant.MSG_TYPE + "," +
                    MessageConstant.FROM + "," +
                    MessageConstant.TO + "," +
                    MessageConstant.SENDER + "," +
                    MessageConstant.CREATED + "," +
                    MessageConstant.DATETIME + "," +
                    MessageConstant.SHORT_DATE + "," +
                    MessageConstant.STATUS + "," +
                    MessageConstant.MODIFIED + "," +
                    MessageConstant.CON_ID + "," +
                    MessageConstant.CON_TYPE + "," +
                    MessageConstant.PATH + "," +
                    MessageConstant.URL + "," +
                    MessageConstant.WIDTH + "," +
                    MessageConstant.HEIGHT + "," +
                    MessageConstant.LAT + "," +
                    MessageConstant.LNG +
                    ") VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            SQLiteStatement insert = db.compileStatement(sql);
            for (Message msg: list) {
                insert.bindLong(1,msg.getMsgId());
                // Null strings are left unbound, and SQLite treats an unbound parameter as NULL.
                if (msg.getText() != null) {
                    insert.bindString(2, msg.getText());
                }
                insert.bindLong(3,msg.getMsgType());
                insert.bindLong(4,msg.getFrom());
                insert.bindLong(5,msg.getTo());
                insert.bindLong(6,msg.getSenderId());
                insert.bindLong(7,msg.getCreate());
                if(msg.getDatetime() != null){
                    insert.bindString(8,msg.getDatetime());
                }
                if(msg.getShortDate() != null){
                    insert.bindString(9,msg.getShortDate());
                }
                insert.bindLong(10,msg.getStatus());
                insert.bindLong(11,msg.getModified());
                insert.bindLong(12,msg.getConId());
                insert.bindLong(13,msg.getConType());
                if (msg.getPath() != null) {
                    insert.bindString(14, msg.getPath());
                }
                if (msg.getUrl() != null) {
                    insert.bindString(15, msg.getUrl());
                }
                insert.bindLong(16, msg.getWidth());
                insert.bindLong(17, msg.getHeight());
                insert.bindDouble(18, msg.getLat());
                insert.bindDouble(19, msg.getLng());
                insert.executeInsert();
                // Needed because null strings are skipped: without clearing, a message with null
                // text would be stored with the previous message's text.
                insert.clearBindings();
            }
            db.setTransactionSuccessful();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            db.endTransaction();
        }
    }

    /**
     * Updates by row id and replaces every mapped column; an id of 0 or less is skipped.
     */
    public void updateMessage(Message msg){
        int id = msg.getId();
        if(id>0){
            String where	= MessageConstant.ID + "=?";
            String [] wArg 	= { String.valueOf(id) };
            ContentValues values = genContentValuesMessage(msg);
            db.update(MessageConstant.TABLE_NAME, values, where, wArg);
        }
    }

    /**
     * Sets status 2 (delivered) on the current user's own messages in one conversation that were
     * created at or before the given time and are still below status 2. Example: with
     * lastCreatedMsgDelivered 1000, a message created at 900 with status 0 becomes 2, while one
     * created at 1100 keeps its status.
     */
    public void updateMessageDelivered(long conId, int conType,long lastCreatedMsgDelivered){
        String where	= MessageConstant.CON_ID + " =? AND " + MessageConstant.CON_TYPE + " =? AND " + MessageConstant.CREATED + " <=? AND " + MessageConstant.STATUS + " <? AND " + MessageConstant.SENDER + " =? ";
        // status 2 marks a message as delivered
        String [] wArg 	= { String.valueOf(conId), String.valueOf(conType), String.valueOf(lastCreatedMsgDelivered),String.valueOf(2),String.valueOf(Common.userId)};
        ContentValues values = new ContentValues();
        values.put(MessageConstant.STATUS,2);
        db.update(MessageConstant.TABLE_NAME, values, where, wArg);
    }

    /**
     * Looks up by the msg_id column, not the row id, using message_index; returns null if no row
     * matches.
     */
    public Message getMessage(long msgId){
        String sql = "SELECT * FROM " + MessageConstant.TABLE_NAME + " WHERE " + MessageConstant.MSG_ID + " =?";
        String [] wArg 	= { String.valueOf(msgId) };
        Cursor cursor = db.rawQuery(sql,wArg);
        if(cursor != null){
            if(cursor.moveToFirst()){
                Message message = genMessageFromCursor(cursor);
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return message;
            }else if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns a conversation's messages oldest first by created; a conversation with no stored
     * messages gives an empty list.
     */
    public List<Message> getListMessage(long conId, int conType){
        List<Message> list = new ArrayList<>();
        String sql = "SELECT * FROM " + MessageConstant.TABLE_NAME + " WHERE " + MessageConstant.CON_ID + " =? AND " + MessageConstant.CON_TYPE + " =? ORDER BY " + MessageConstant.CREATED + " ASC";
        String [] wArg 	= { String.valueOf(conId), String.valueOf(conType) };
        Cursor cursor = db.rawQuery(sql,wArg);
        if(cursor != null){
            if(cursor.moveToFirst()){
                do{
                    Message message = genMessageFromCursor(cursor);
                    list.add(message);
                }while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Leaves out id, as for contacts.
     */
    private ContentValues genContentValuesConversation(Conversation con){
        ContentValues values = new ContentValues();
        values.put("con_id",con.getConId());
        values.put("text",con.getText());
        values.put("type",con.getType());
        values.put("datetime",con.getDatetime());
        values.put("status",con.getStatus());
        values.put("modified",con.getModified());
        values.put("unread",con.getUnread());
        values.put("last_sender_id",con.getLastSenderId());
        values.put("last_msg_type",con.getLastMsgType());
        values.put("last_msg_id",con.getLastMsgId());
        values.put("last_sync",con.getLastSync());
        values.put("last_created_msg_delivered",con.getLastCreatedMsgDelivered());
        values.put("last_created_msg_seen",con.getLastCreatedMsgSeen());
        values.put("last_created_msg",con.getLastCreatedMsg());
        return values;
    }

    /**
     * Column positions follow the conversations CREATE order, id at 0 through last_created_msg at
     * 14.
     */
    private Conversation genConversationFromCursor(Cursor cursor){
        Conversation conversation = new Conversation();
        conversation.setId(cursor.getInt(0));
        conversation.setConId(cursor.getLong(1));
        conversation.setText(cursor.getString(2));
        conversation.setType(cursor.getInt(3));
        conversation.setDatetime(cursor.getString(4));
        conversation.setStatus(cursor.getInt(5));
        conversation.setModified(cursor.getLong(6));
        conversation.setUnread(cursor.getInt(7));
        conversation.setLastSenderId(cursor.getLong(8));
        conversation.setLastMsgType(cursor.getInt(9));
        conversation.setLastMsgId(cursor.getLong(10));
        conversation.setLastSync(cursor.getLong(11));
        conversation.setLastCreatedMsgDelivered(cursor.getLong(12));
        conversation.setLastCreatedMsgSeen(cursor.getLong(13));
        conversation.setLastCreatedMsg(cursor.getLong(14));
        return conversation;
    }

    /**
     * The new row id is not written back, so the object keeps its old id. updateConversation and
     * updateConversationSeenAll skip it while that id is 0 or less; reloading it with
     * getConversation gives the stored id.
     */
    public void insertConversation(Conversation conversation){
        ContentValues values = genContentValuesConversation(conversation);
        db.insert("conversations", null, values);
    }

    public void updateConversation(Conversation conversation){
        int id = conversation.getId();
        if(id>0){
            String where	= "id=?";
            String [] wArg 	= { String.valueOf(id) };
            ContentValues values = genContentValuesConversation(conversation);
            db.update("conversations", values, where, wArg);
        }
    }

    /**
     * First clears the conversation's unread count and sets last_created_msg_seen to its
     * last_created_msg. It then marks messages from other senders in that conversation that are
     * still below status 1. The conversation's type is matched against the messages' conversation
     * type.
     */
    public void updateConversationSeenAll(Conversation conversation){
        int id = conversation.getId();
        if(id>0){
            String where	= "id=?";
            String [] wArg 	= { String.valueOf(id) };
            ContentValues values = new ContentValues();
            values.put("unread",0);
            values.put("last_created_msg_seen",conversation.getLastCreatedMsg());
            db.update("conversations", values, where, wArg);

            // status 1 marks a message as seen
            String sql = "UPDATE "+ MessageConstant.TABLE_NAME +" SET "+  MessageConstant.STATUS + " =? " +
                    "WHERE  " + MessageConstant.CON_ID + " = ? AND "+ MessageConstant.CON_TYPE + " = ? AND " +
                    MessageConstant.SENDER + " <>? AND "+ MessageConstant.STATUS + " <? ";
            // Values bind in placeholder order: the new status 1, con_id, conversation type, the
            // current user to exclude, and the status bound 1.
            String [] whereArg  = {String.valueOf(1), String.valueOf(conversation.getConId()),String.valueOf(conversation.getType()), String.valueOf(Common.userId) ,String.valueOf(1)};
            db.execSQL(sql,whereArg);
        }
    }

    /**
     * Returns the conversation with this con_id and type, or null; the type is part of the match,
     * so one con_id can have rows under several types.
     */
    public Conversation getConversation(long conId, int type){
        String sql = "SELECT * FROM conversations WHERE con_id =? AND type =? ";
        String [] wArg 	= { String.valueOf(conId), String.valueOf(type) };
        Cursor cursor = db.rawQuery(sql,wArg);
        if(cursor != null){
            if(cursor.moveToFirst()){
                Conversation conversation = genConversationFromCursor(cursor);
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return conversation;
            }else if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Lists only types 0 and 1, most recently modified first.
     */
    public List<Conversation> getListConversation(){
        List<Conversation> list = new ArrayList<>();
        String sql = "SELECT * FROM conversations WHERE type = 0 OR type = 1 ORDER BY modified DESC";
        Cursor cursor = db.rawQuery(sql,null);
        if(cursor != null){
            if(cursor.moveToFirst()){
                do{
                    Conversation conversation = genConversationFromCursor(cursor);
                    list.add(conversation);
                }while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Builds the notification in two passes: first over conversations with unread messages, then
     * over the five newest messages from others with status below 1. It starts with the app name
     * as title and an intent to HomeActivity.
     */
    public NotificationInfo genNotificationInfo() {
        NotificationInfo notificationInfo = new NotificationInfo();
        notificationInfo.title = Common.context.getString(R.string.app_name);
        notificationInfo.intent = new Intent(Common.context, HomeActivity.class);
        String sql = "SELECT * FROM conversations WHERE unread >0 ";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Assigned on every row but always the same total row count, so numCon ends as
                    // the number of unread conversations.
                    notificationInfo.numCon = cursor.getCount();
                    Conversation conversation = genConversationFromCursor(cursor);
                    notificationInfo.unread += conversation.getUnread();
                    if (cursor.getCount() == 1) {
                        // a single unread private conversation opens its chat directly
                        if (conversation.getType() == Constant.chat_private) {
                            notificationInfo.intent = new Intent(Common.context, ChatActivity.class);
                            notificationInfo.intent.putExtra("userId", conversation.getConId());
                            // ContactManager supplies the title; if it has no contact for this id,
                            // the app name stays.
                            Contact contact = ContactManager.getInstance().getContact(conversation.getConId());
                            if (contact != null) {
                                notificationInfo.title = contact.getName();
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Unlike the first pass, this spans all conversations, and Common.userId is concatenated
        // into the SQL; up to five texts are added, newest first.
        sql = "SELECT * FROM " + MessageConstant.TABLE_NAME + " WHERE " + MessageConstant.STATUS + " <1 AND " + MessageConstant.SENDER + " <>" + Common.userId + " ORDER BY " + MessageConstant.CREATED + " DESC LIMIT 5";
        cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Message message = genMessageFromCursor(cursor);
                    notificationInfo.contents.add(message.getText());
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // unread sums the per-conversation counts, so a value above five marks that the listed
        // texts are not all of them.
        if (notificationInfo.unread > 5) {
            notificationInfo.contents.add("...");
        }
        // Each unread conversation counts at least 1, so unread is never below numCon. Example: 3
        // unread in 2 conversations uses notification_sum_1, 3 in 1 uses notification_sum_3, 1 in
        // 1 uses notification_sum_2, and with nothing unread sum is not assigned here.
        if (notificationInfo.unread > 1 && notificationInfo.numCon > 1) {
            notificationInfo.sum = Common.context.getString(R.string.notification_sum_1, notificationInfo.unread, notificationInfo.numCon);
        } else if (notificationInfo.unread > 1 && notificationInfo.numCon == 1) {
            notificationInfo.sum = Common.context.getString(R.string.notification_sum_3, notificationInfo.unread, notificationInfo.numCon);
        } else if (notificationInfo.unread == 1 && notificationInfo.numCon == 1) {
            notificationInfo.sum = Common.context.getString(R.string.notification_sum_2, notificationInfo.unread, notificationInfo.numCon);
        }
        return notificationInfo;
    }
}
