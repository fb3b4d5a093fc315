/*
 * Holds the table name, column names and SQL statement strings for a conversations table, which
 * records per-conversation state such as unread count and last message details. CREATE_TABLE must
 * run before CREATE_INDEX, which indexes con_id. DELETE_TABLE clears the rows and leaves the
 * schema in place.
 */
package com.bralerex.database;

public class ConversationConstant {

    /**
     * The statements below spell out "conversations" literally instead of using this constant, so
     * a rename must change every string.
     */
    public static final String TABLE_NAME = "conversations";

    /**
     * id is the primary key, while con_id is a separate column and is the one CREATE_INDEX
     * indexes, so lookups by con_id avoid a full table scan.
     */
    public static final String ID = "id";
    public static final String CON_ID = "con_id";
    public static final String TEXT = "text";
    public static final String TYPE = "type";
    public static final String DATETIME = "datetime";
    public static final String STATUS = "status";
    public static final String MODIFIED = "modified";
    public static final String UNREAD = "unread";
    public static final String LAST_SENDER_ID = "last_sender_id";
    public static final String LAST_MSG_TYPE = "last_msg_type";
    public static final String LAST_MSG_ID = "last_msg_id";
    public static final String LAST_SYNC = "last_sync";
    public static final String LAST_CREATED_MSG_DELIVERED = "last_created_msg_delivered";
    public static final String LAST_CREATED_MSG_SEEN = "last_created_msg_seen";
    public static final String LAST_CREATED_MSG = "last_created_msg";

    /**
     * IF NOT EXISTS makes repeated creation harmless. Column names here must stay in step with the
     * constants above, because the string does not reference them. datetime is declared TEXT,
     * while modified, last_sync and the other time-like fields are INTEGER, so values bound to
     * these columns must follow those types.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS conversations(id INTEGER PRIMARY KEY," +
                                                                    "con_id INTEGER, " +
                                                                    "text TEXT, " +
                                                                    "type INTEGER, " +
                                                                    "datetime TEXT, " +
                                                                    "status INTEGER," +
                                                                    "modified INTEGER," +
                                                                    "unread INTEGER," +
                                                                    "last_sender_id INTEGER, " +
                                                                    "last_msg_type INTEGER, " +
                                                                    "last_msg_id INTEGER, " +
                                                                    "last_sync INTEGER, " +
                                                                    "last_created_msg_delivered INTEGER, " +
                                                                    "last_created_msg_seen INTEGER, " +
                                                                    "last_created_msg INTEGER);";

    /**
     * This index has no IF NOT EXISTS, so running it a second time on the same database raises an
     * error; it must follow CREATE_TABLE.
     */
    public static final String CREATE_INDEX = "CREATE INDEX conversation_index ON conversations(con_id)";
    /**
     * Deletes all rows without dropping the table or conversation_index.
     */
    public static final String DELETE_TABLE = "DELETE FROM conversations";
}
