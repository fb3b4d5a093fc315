/*
 * Holds the table name, column names and SQL statement strings for a contacts table, so that other
 * code can build queries with shared names instead of repeating literals. CREATE_TABLE builds the
 * table. CREATE_INDEX needs that table to exist first, and DELETE_TABLE empties it.
 */
package com.bralerex.database;

public class ContactConstant {

    /**
     * CREATE_TABLE, CREATE_INDEX and DELETE_TABLE write this name out literally, so renaming the
     * table means editing all four strings.
     */
    public static final String TABLE_NAME = "contacts";

    /**
     * Each column constant must equal the matching column name in CREATE_TABLE, because the DDL
     * string does not use these constants.
     */
    public static final String ID = "id";
    public static final String USER_ID = "user_id";
    public static final String NAME = "name";
    public static final String AVATAR = "avatar";

    public static final String PHONE_NUMBER = "phone_number";
    public static final String PHONE_NUMBER_RAW = "phone_number_raw";

    public static final String CONTACT_DEVICE_ID = "contact_device_id";
    public static final String MODIFIED = "modified";
    public static final String MIND = "mind";
    public static final String STATUS = "status";
    public static final String LAST_ONLINE = "last_online";

    public static final String USERNAME = "username";
    public static final String RELTYPE = "reltype";

    public static final String TEAM_ID = "team_id";

    /**
     * IF NOT EXISTS lets this run on every startup without error. The id INTEGER PRIMARY KEY
     * column gives each row its unique key.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS contacts(id INTEGER PRIMARY KEY," +
                                                                "user_id INTEGER, " +
                                                                "name TEXT, " +
                                                                "avatar TEXT, " +
                                                                "phone_number TEXT, " +
                                                                "phone_number_raw TEXT, " +
                                                                "contact_device_id INTEGER, " +
                                                                "modified INTEGER, " +
                                                                "mind TEXT, " +
                                                                "status INTEGER, " +
                                                                "last_online INTEGER, " +
                                                                "username TEXT, " +
                                                                "reltype INTEGER, " +
                                                                "team_id INTEGER); ";

    /**
     * This statement has no IF NOT EXISTS, so it fails if contact_index already exists; run it
     * once, after CREATE_TABLE.
     */
    public static final String CREATE_INDEX = "CREATE INDEX contact_index ON contacts(id)";
    /**
     * Removes every row but keeps the table and its index, so the schema is not recreated.
     */
    public static final String DELETE_TABLE = "DELETE FROM contacts";
}
