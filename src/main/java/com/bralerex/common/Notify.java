/*
 * Names each local broadcast event; NotifySerivce builds its intent actions from these values.
 */
package com.bralerex.common;

/**
 * Local broadcast actions. getValue prepends app_packet with no separator, so LOGIN becomes
 * "com.bralerex.go.chatlogin". Receivers must register with getValue, not with the raw string.
 */
public enum Notify {
    SCAN_PHONEBOOK_COMPLETE("scan.phonebook.complete"),
    AUTHENDICATE("authendicate"),
    LOGIN("login"),
    REGISTER("register"),
    LOGOUT("logout"),
    GET_SESSIONS("getsessions"),
    CALL_STATUS("callstatus"),
    UPDATE_INFO("update_info"),
    REPORT_MSG_SENT("report_msg_sent"),
    REPORT_MSG_DILIVERY("report_msg_dilivery"),
    UPDATE_CONVERSATION("update_conversation"),
    UPDATE_MESSAGE("update_message"),
    CLOUD_CONVERSATION("cloud_conversation"),
    CLOUD_MESSAGE("cloud_message"),
    APP_CONNECTION_STATE("connection_state"),
    UPDATE_POST("update_post"),
    UPDATE_COMMENT("update_comment"),
    UPDATE_LOCATION("update_location"),
    GET_USER_INFO("get_user_info"),
    FOLLOW("follow"),
    UPDATE_FRIEND("update_friend"),
    GET_RANK("get_rank"),
    GET_CONTACT_NEARBY("get_contact_nearby"),
    UPLOAD_FILE("upload_file"),
    GET_LIST_POST("get_list_post"),
    SET_TEAM("set_team");

    private String value;
    Notify(String value) {
        this.value = value;
    }
    /**
     * Reads Constant.app_packet on each call, so it always matches the current value; a call here
     * may be what first initializes Constant, which needs Common.context set. Example: UPDATE_POST
     * gives "com.bralerex.go.chatupdate_post".
     */
    public String getValue(){
        return Constant.app_packet + value;
    }
}
