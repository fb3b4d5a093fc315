/*
 * Holds the messages table name, its column names and the SQL that DBHandler runs to create, index
 * and empty that table. DBHandler builds its message ContentValues, batch INSERT and WHERE clauses
 * from these names, and reads rows by the column positions that CREATE_TABLE fixes.
 */
package com.bralerex.database;

public class MessageConstant {
    public final static String TABLE_NAME	= "messages";
    public final static String ID			= "id";
    public final static String MSG_ID		= "msg_id";
    public final static String TEXT			= "text";
    public final static String MSG_TYPE     = "msg_type";
    public final static String FROM			= "from_user";
    public final static String TO			= "to_user";
    public final static String SENDER		= "sender_user";
    public final static String CREATED		= "created";
    public final static String DATETIME		= "datetime";
    public final static String SHORT_DATE	= "shortdate";
    public final static String STATUS		= "status";
    public final static String MODIFIED		= "modified";
    public final static String CON_ID		= "con_id";
    public final static String CON_TYPE		= "cont_type";
    public final static String PATH			= "path";
    public final static String URL	        = "url";
    public final static String WIDTH	    = "width";
    public final static String HEIGHT	    = "height";
    public final static String LAT	        = "lat";
    public final static String LNG	        = "lng";

    /**
     * Column order here sets the cursor indexes that genMessageFromCursor reads, id at 0 to lng at
     * 19, so new columns belong at the end. lat and lng have INTEGER affinity, and SQLite still
     * stores fractional doubles there as REAL.
     */
    public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
            ID 			+ " INTEGER PRIMARY KEY," +
            MSG_ID 		+ " INTEGER, " +
            TEXT		+ " TEXT," +
            MSG_TYPE	+ " INTEGER," +
            FROM		+ " INTEGER," +
            TO			+ " INTEGER," +
            SENDER		+ " INTEGER, " +
            CREATED		+ " INTEGER, " +
            DATETIME	+ " TEXT," +
            SHORT_DATE	+ " TEXT, " +
            STATUS		+ " INTEGER," +
            MODIFIED	+ " INTEGER," +
            CON_ID		+ " INTEGER, " +
            CON_TYPE	+ " INTEGER, " +
            PATH		+ " TEXT, " +
            URL			+ " TEXT, " +
            WIDTH		+ " INTEGER, " +
            HEIGHT		+ " INTEGER, " +
            LAT		    + " INTEGER, " +
            LNG		    + " INTEGER" + ");";

    /**
     * Plain CREATE INDEX without IF NOT EXISTS, run only from onCreate.
     */
    public final static String CREATE_INDEX = "CREATE INDEX message_index ON " + TABLE_NAME + "(" + MSG_ID + ")";

    /**
     * Removes rows only; the table and its index remain, as clearData needs.
     */
    public final static String DELETE_TABLE = "DELETE FROM "+TABLE_NAME;
}
