/*
 * Sends in-process broadcasts for app events. Each method builds an Intent whose action is the
 * matching Notify value, attaches extras under fixed string keys, and hands it to
 * LocalBroadcastManager for Common.context. Common.context must therefore be set first, and only
 * receivers registered with LocalBroadcastManager get these broadcasts. The key names and extra
 * types form the contract with receivers: a receiver must read each key with the getter for the
 * type put here, since a mismatched getter returns its default.
 */
package com.bralerex.common;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.bralerex.model.AppNotification;
import com.bralerex.model.Comment;
import com.bralerex.model.Contact;
import com.bralerex.model.Message;
import com.bralerex.model.Post;
import com.bralerex.model.SessionActive;

import java.util.ArrayList;

public class NotifySerivce {
    /**
     * Carries no extras; the action alone signals completion.
     */
    public static void notifyScanPhonebookComplete(){
        Intent intent = new Intent(Notify.SCAN_PHONEBOOK_COMPLETE.getValue());
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    /**
     * The result goes under key "r" as an int.
     */
    public static void notifyAuthendicate(int r){
        Intent intent = new Intent(Notify.AUTHENDICATE.getValue());
        intent.putExtra("r", r);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    public static void notifyLogin(int r){
        Intent intent = new Intent(Notify.LOGIN.getValue());
        intent.putExtra("r", r);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    /**
     * Unlike login and logout, the result goes under key "code", not "r".
     */
    public static void notifyRegister(int code){
        Intent intent = new Intent(Notify.REGISTER.getValue());
        intent.putExtra("code", code);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    public static void notifyLogout(int r){
        Intent intent = new Intent(Notify.LOGOUT.getValue());
        intent.putExtra("r", r);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    /**
     * putParcelableArrayListExtra requires a Parcelable element type; receivers read the list
     * under "list".
     */
    public static void notifyGetSessions(ArrayList<SessionActive> sessionActives){
        Intent intent = new Intent(Notify.GET_SESSIONS.getValue());
        intent.putParcelableArrayListExtra("list", sessionActives);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    public static void notifyNewNotification(AppNotification notification){

    }

    /**
     * callId is a long and status an int; read them with getLongExtra and getIntExtra.
     */
    public static void notifyCallStatus(long callId, int status){
        Intent intent = new Intent(Notify.CALL_STATUS.getValue());
        intent.putExtra("callId", callId);
        intent.putExtra("status", status);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    /**
     * userId and teamId are longs; name, avatar and mind are strings.
     */
    public static void updateInfo(long userId, String name, String avatar, String mind, long teamId) {
        Intent intent = new Intent(Notify.UPDATE_INFO.getValue());
        intent.putExtra("userId", userId);
        intent.putExtra("name", name);
        intent.putExtra("avatar", avatar);
        intent.putExtra("mind", mind);
        intent.putExtra("teamId", teamId);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    /**
     * Four extras: msgId, conId and created as longs, conType as an int.
     */
    public static void reportMsgSent(long msgId, long conId, int conType, long created) {
        Intent intent = new Intent(Notify.REPORT_MSG_SENT.getValue());
        intent.putExtra("msgId", msgId);
        intent.putExtra("conId", conId);
        intent.putExtra("conType", conType);
        intent.putExtra("created", created);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    /**
     * Uses the same conId and conType keys as reportMsgSent, plus lastCreatedMsgDelivered as a
     * long.
     */
    public static void reportMsgDilivery(long lastCreatedMsgDelivered, long conId, int conType) {
        Intent intent = new Intent(Notify.REPORT_MSG_DILIVERY.getValue());
        intent.putExtra("lastCreatedMsgDelivered", lastCreatedMsgDelivered);
        intent.putExtra("conId", conId);
        intent.putExtra("conType", conType);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    /**
     * The chat type goes under "chatType" here, whereas cloudMessage and the report methods use
     * "conType".
     */
    public static void updateConversation(long conId, int chatType) {
        Intent intent = new Intent(Notify.UPDATE_CONVERSATION.getValue());
        intent.putExtra("conId", conId);
        intent.putExtra("chatType", chatType);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    public static void updateMessage(Message message) {
        Intent intent = new Intent(Notify.UPDATE_MESSAGE.getValue());
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    public static void cloudConversation() {
        Intent intent = new Intent(Notify.CLOUD_CONVERSATION.getValue());
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    public static void cloudMessage(long conId, int conType) {
        Intent intent = new Intent(Notify.CLOUD_MESSAGE.getValue());
        intent.putExtra("conType", conType);
        intent.putExtra("conId", conId);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    public static void appConnectionStateChange() {
        Intent intent = new Intent(Notify.APP_CONNECTION_STATE.getValue());
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    /**
     * Shares the UPDATE_POST action with the no-argument overload, so receivers must allow the
     * "post" extra to be absent.
     */
    public static void updatePost(Post post) {
        Intent intent = new Intent(Notify.UPDATE_POST.getValue());
        intent.putExtra("post", post);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    /**
     * Sent with no extras; a receiver reading "post" gets null.
     */
    public static void updatePost() {
        Intent intent = new Intent(Notify.UPDATE_POST.getValue());
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    /**
     * The list goes under "posts", unlike "list" in notifyGetSessions.
     */
    public static void notifyGetListPost(ArrayList<Post> posts) {
        Intent intent = new Intent(Notify.GET_LIST_POST.getValue());
        intent.putParcelableArrayListExtra("posts", posts);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    /**
     * As with updatePost, both overloads share one action and only this one carries "comment".
     */
    public static void updateComment(Comment comment) {
        Intent intent = new Intent(Notify.UPDATE_COMMENT.getValue());
        intent.putExtra("comment", comment);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    public static void updateComment() {
        Intent intent = new Intent(Notify.UPDATE_COMMENT.getValue());
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    /**
     * Coordinates travel as doubles under "lat" and "lng".
     */
    public static void updateLocation(double lat, double lng) {
        Intent intent = new Intent(Notify.UPDATE_LOCATION.getValue());
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    /**
     * queueId is a long.
     */
    public static void getUserInfo(long queueId){
        Intent intent = new Intent(Notify.GET_USER_INFO.getValue());
        intent.putExtra("queueId", queueId);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    /**
     * The parameter order differs from the extra order, which has no effect; r and relType are
     * ints, userId a long.
     */
    public static void follow(int r, long userId, int relType){
        Intent intent = new Intent(Notify.FOLLOW.getValue());
        intent.putExtra("userId", userId);
        intent.putExtra("r", r);
        intent.putExtra("relType", relType);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    public static void notifyUpdateFriend(){
        Intent intent = new Intent(Notify.UPDATE_FRIEND.getValue());
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    public static void notifyGetContactNearby(){
        Intent intent = new Intent(Notify.GET_CONTACT_NEARBY.getValue());
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    /**
     * type is an int and the list goes under "contacts".
     */
    public static void notifyGetRank(int type, ArrayList<Contact> contacts){
        Intent intent = new Intent(Notify.GET_RANK.getValue());
        intent.putParcelableArrayListExtra("contacts", contacts);
        intent.putExtra("type", type);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    /**
     * Five extras under type, msgId, status, progress and url; only msgId is a long.
     */
    public static void notifyUploadFile(int type, long msgId, int status, int progress, String url){
        Intent intent = new Intent(Notify.UPLOAD_FILE.getValue());
        intent.putExtra("type", type);
        intent.putExtra("msgId", msgId);
        intent.putExtra("status", status);
        intent.putExtra("progress", progress);
        intent.putExtra("url", url);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }

    /**
     * teamId is sent as a long.
     */
    public static void notifySetTeam(long teamId) {
        Intent intent = new Intent(Notify.SET_TEAM.getValue());
        intent.putExtra("teamId", teamId);
        LocalBroadcastManager.getInstance(Common.context).sendBroadcast(intent);
    }
}
