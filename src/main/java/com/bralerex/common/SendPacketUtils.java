/*
 * Builds one request packet per server operation and hands it off for sending, keeping no state of
 * its own. Each method creates a Packet for a ServiceType, copies its arguments into named fields
 * and queues it on the PacketSenderThread singleton; only the login that carries a username and
 * location writes straight to ConnectionManager.slaveClient instead. Several methods share one
 * service type and differ only in which fields they set or in a fixed "type" field, so callers
 * pick the variant by method rather than by service. The slave login and the user-id field read
 * Common.userId and stored preferences, so those packets depend on values set before the call.
 */
package com.bralerex.common;

import android.os.Build;

import com.bralerex.model.Comment;
import com.bralerex.model.Post;
import com.bralerex.network.ConnectionManager;
import com.bralerex.network.Packet;
import com.bralerex.network.PacketSenderThread;
import com.bralerex.network.ServiceType;

import org.json.JSONArray;

public class SendPacketUtils {
    /**
     * Carries no fields; only the service type is sent.
     */
    public static void ping() {
        Packet packet = new Packet(ServiceType.PING);
        PacketSenderThread.getInstance().send(packet);
    }

    public static void register(String phone) {
        Packet packet = new Packet(ServiceType.REGISTER);
        packet.setField("phone", phone);
        PacketSenderThread.getInstance().send(packet);
    }

    /**
     * Sends the numeric code with device details from android.os.Build, the OS release string and
     * the model name; platformType is always the fixed value 2.
     */
    public static void authendicate(String phone, int code) {
        Packet packet = new Packet(ServiceType.AUTHENDICATE);
        packet.setField("phone", phone);
        packet.setField("code", code);
        packet.setField("platformType", 2);
        packet.setField("platformVersion", Build.VERSION.RELEASE);
        packet.setField("deviceName", Build.MODEL);
        PacketSenderThread.getInstance().send(packet);
    }

    public static void loginToSlaveServer() {
        // The token comes from shared preferences under Constant.pref_token, and is null when none
        // is stored.
        String token = Common.preferences.getString(Constant.pref_token, null);
        // Without both a positive user id and a stored token, no packet is built and the call
        // returns silently; for example, userId 0 with a stored token still sends nothing, and the
        // caller is not told.
        if (Common.userId > 0 && token != null) {
            Packet packet = new Packet(ServiceType.LOGIN);
            packet.setField("userId", Common.userId);
            packet.setField("token", token);
            PacketSenderThread.getInstance().send(packet);
        }
    }

    public static void syncPhoneBook(JSONArray arrayPhone) {
        Packet packet = new Packet(ServiceType.SCAN_PHONEBOOK);
        packet.setField("list", arrayPhone);
        PacketSenderThread.getInstance().send(packet);
    }

    /**
     * This and the next four methods all use UPDATE_INFO; each packet carries only the fields its
     * method changes, so name-only, avatar-only and team-only updates differ just in which keys
     * are present.
     */
    public static void updateInfo(String name, String mind) {
        Packet packet = new Packet(ServiceType.UPDATE_INFO);
        packet.setField("name", name);
        packet.setField("mind", mind);
        PacketSenderThread.getInstance().send(packet);
    }

    public static void updatePokemonInfo(String name, int radius) {
        // Same service as updateInfo, but sends radius in place of mind.
        Packet packet = new Packet(ServiceType.UPDATE_INFO);
        packet.setField("name", name);
        packet.setField("radius", radius);
        PacketSenderThread.getInstance().send(packet);
    }

    public static void updateName(String name) {
        Packet packet = new Packet(ServiceType.UPDATE_INFO);
        packet.setField("name", name);
        PacketSenderThread.getInstance().send(packet);
    }

    public static void updateAvatar(String avatar) {
        Packet packet = new Packet(ServiceType.UPDATE_INFO);
        packet.setField("avatar", avatar);
        PacketSenderThread.getInstance().send(packet);
    }
    //updateTeam
    public static void updateTeam(int teamId) {
        // Sends only teamId, leaving every other info field out of the packet.
        Packet packet = new Packet(ServiceType.UPDATE_INFO);
        packet.setField("teamId", teamId);
        PacketSenderThread.getInstance().send(packet);
    }

    public static void logout() {
        // endSession is always sent as 1; no argument varies it.
        Packet packet = new Packet(ServiceType.LOGOUT);
        packet.setField("endSession", 1);
        PacketSenderThread.getInstance().send(packet);

    }

    public static void getSessions() {
        Packet packet = new Packet(ServiceType.GET_SESSIONS);
        PacketSenderThread.getInstance().send(packet);
    }

    public static void getRelationshipUser(long userId) {
        // Reads the relationship with one user; blockUser and muteUser send SET_RELATIONSHIP keyed
        // by the same userId field.
        Packet packet = new Packet(ServiceType.GET_RELATIONSHIP);
        packet.setField("userId", userId);
        PacketSenderThread.getInstance().send(packet);
    }

    public static void blockUser(long userId, int blockType) {
        // Shares SET_RELATIONSHIP with muteUser; a block packet carries blockType and no mute
        // field, and a mute packet the reverse.
        Packet packet = new Packet(ServiceType.SET_RELATIONSHIP);
        packet.setField("userId", userId);
        packet.setField("blockType", blockType);
        PacketSenderThread.getInstance().send(packet);
    }

    public static void muteUser(long userId, int mute) {
        Packet packet = new Packet(ServiceType.SET_RELATIONSHIP);
        packet.setField("userId", userId);
        packet.setField("mute", mute);
        PacketSenderThread.getInstance().send(packet);
    }

    public static void registerGCM(String registerGcmId, boolean isUnregister) {
        // Registering and unregistering use the same service; the boolean flag is the only field
        // that separates them, and the id is sent in both cases.
        Packet packet = new Packet(ServiceType.REGISTER_GCM);
        packet.setField("registerGcmId", registerGcmId);
        packet.setField("isUnregister", isUnregister);
        PacketSenderThread.getInstance().send(packet);
    }

    public static void sendTextMessage(long to, long msgId, String text, int conType) {
        // Every message sender here uses MESSAGE with msgId, text, type, to and conType; type is a
        // Constant fixed per method to mark the content kind, and each kind adds its own extra
        // fields.
        Packet packet = new Packet(ServiceType.MESSAGE);
        packet.setField("msgId", msgId);
        packet.setField("text", text);
        packet.setField("type", Constant.type_msg_text_sent);
        packet.setField("to", to);
        packet.setField("conType", conType);

        PacketSenderThread.getInstance().send(packet);
    }

    public static void sendSticker(long to, long msgId, String text, int conType, String url, int width, int height) {
        // Sticker adds url, width and height; its arguments run url then width, height, while
        // sendPhotoMessage takes width, height then url.
        Packet packet = new Packet(ServiceType.MESSAGE);
        packet.setField("msgId", msgId);
        packet.setField("text", text);
        packet.setField("type", Constant.type_msg_sticker_sent);
        packet.setField("to", to);
        packet.setField("conType", conType);
        packet.setField("url", url);
        packet.setField("width", width);
        packet.setField("height", height);
        PacketSenderThread.getInstance().send(packet);
    }

    public static void sendLocationMessage(long to, long msgId, String text, int conType, double lat, double lng) {
        // Location adds lat and lng as doubles next to the shared fields.
        Packet packet = new Packet(ServiceType.MESSAGE);
        packet.setField("msgId", msgId);
        packet.setField("text", text);
        packet.setField("type", Constant.type_msg_location_sent);
        packet.setField("to", to);
        packet.setField("conType", conType);
        packet.setField("lat", lat);
        packet.setField("lng", lng);
        PacketSenderThread.getInstance().send(packet);
    }

    public static void sendPhotoMessage(long to, long msgId, String text, int conType, int width, int height, String url) {
        // UploadFileToServer calls this once a chat photo upload returns its URL, passing the
        // message's stored width and height.
        Packet packet = new Packet(ServiceType.MESSAGE);
        packet.setField("msgId", msgId);
        packet.setField("text", text);
        packet.setField("type", Constant.type_msg_photo_sent);
        packet.setField("to", to);
        packet.setField("conType", conType);
        packet.setField("width", width);
        packet.setField("height", height);
        packet.setField("url", url);

        PacketSenderThread.getInstance().send(packet);
    }

    public static void sendFileMessage(long to, long msgId, String text, int conType, String url) {
        // Also called after a chat file upload, with the uploaded URL as the only extra field.
        Packet packet = new Packet(ServiceType.MESSAGE);
        packet.setField("msgId", msgId);
        packet.setField("text", text);
        packet.setField("type", Constant.type_msg_file_sent);
        packet.setField("to", to);
        packet.setField("conType", conType);
        packet.setField("url", url);

        PacketSenderThread.getInstance().send(packet);
    }

    public static void reportMsgDelivery(long conId, int conType, long lastCreatedMsg, JSONArray arrSender) {
        // Reports delivery for one conversation up to lastCreatedMsg, passing the senders as a
        // JSON array.
        Packet packet = new Packet(ServiceType.MESSAGE_REPORT_DELIVERY);
        packet.setField("conId", conId);
        packet.setField("conType", conType);
        packet.setField("lastCreatedMsg", lastCreatedMsg);
        packet.setField("arrSender", arrSender);

        PacketSenderThread.getInstance().send(packet);
    }

    public static void syncConversation(long lastSync) {
        // Asks for conversations with lastSync as the only field.
        Packet packet = new Packet(ServiceType.CLOUD_CONVERSATION);
        packet.setField("lastSync", lastSync);
        PacketSenderThread.getInstance().send(packet);
    }

    public static void syncMessageNearby(long conId,int conType, long lastSync, long radius) {
        // Shares CLOUD_MESSAGE with syncMessage and differs only by the extra radius field.
        Packet packet = new Packet(ServiceType.CLOUD_MESSAGE);
        packet.setField("lastSync", lastSync);
        packet.setField("conId", conId);
        packet.setField("conType", conType);
        packet.setField("radius", radius);
        PacketSenderThread.getInstance().send(packet);
    }
    public static void syncMessage(long conId,int conType, long lastSync) {
        // Same request as syncMessageNearby without a radius field.
        Packet packet = new Packet(ServiceType.CLOUD_MESSAGE);
        packet.setField("lastSync", lastSync);
        packet.setField("conId", conId);
        packet.setField("conType", conType);

        PacketSenderThread.getInstance().send(packet);
    }

    public static void getUserInfo(JSONArray list, int purpose, long queueId) {
        // queueId names a waiting queue: WaitForGetUserInfo.put calls this with purpose 0 and the
        // id of the queue it just created, and WaitForGetUserInfo.handler(queueId) later drains
        // that queue.
        Packet packet = new Packet(ServiceType.USER_INFO);
        packet.setField("list", list);
        packet.setField("purpose", purpose);
        packet.setField("queueId", queueId);
        PacketSenderThread.getInstance().send(packet);
    }

    public static void seenMessage(long conId, int conType) {
        Packet packet = new Packet(ServiceType.SEEN_MESSAGE);
        packet.setField("conId", conId);
        packet.setField("conType", conType);
        PacketSenderThread.getInstance().send(packet);
    }

    public static void pokemonLogin(String username, String name, double lat, double lng, int radius) {
        Utils.log("pokemonLogin: userId=" + Common.userId + ", username=" + username + ", name=" + name);
        Packet packet = new Packet(ServiceType.POKEMON_LOGIN);
        // The userId field is left out unless a positive id is known, so a login without one sends
        // only username, name, location, radius and app version.
        if (Common.userId > 0) {
            packet.setField("userId", Common.userId);
        }
        packet.setField("username", username);
        packet.setField("name", name);
        packet.setField("lat", lat);
        packet.setField("lng", lng);
        packet.setField("radius", radius);
        packet.setField("appVersion", Constant.appVersion);
        Utils.log("pokemonLogin: slaveClient=" + ConnectionManager.slaveClient);
        // Goes through ConnectionManager.slaveClient directly rather than PacketSenderThread, so
        // slaveClient must already be set when this is called.
        ConnectionManager.slaveClient.send(packet);
    }

    public static void pokemonNewPost(Post post) {
        // A null post is ignored and nothing is sent.
        if (post == null) {
            return;
        }
        Packet packet = new Packet(ServiceType.POKEMON_NEW_POST);
        packet.setField("text", post.getText());
        packet.setField("lat", post.getLat());
        packet.setField("lng", post.getLng());
        packet.setField("tmpId", post.getTmpId());
        packet.setField("type", post.getType());
        // Size and url are sent only for photo posts; UploadFileToServer sets the post's url from
        // the upload reply before calling this.
        if (post.getType() == Constant.post_type_photo) {
            packet.setField("width", post.getWidth());
            packet.setField("height", post.getHeight());
            packet.setField("url", post.getUrl());
        }
        PacketSenderThread.getInstance().send(packet);
    }

    public static void pokemonPostSetScore(long postId, int set) {
        // type is always 0 here; set is passed through unchanged.
        Packet packet = new Packet(ServiceType.POKEMON_SET_SCORE);
        packet.setField("postId", postId);
        packet.setField("set", set);
        packet.setField("type", 0);
        PacketSenderThread.getInstance().send(packet);
    }

    public static void pokemonListPost(long lastCreated, double lat, double lng) {
        // This and the next two methods share one service type: this one sends no type field, the
        // profile listing sends type 2 with a userId, and the gym listing sends type 3 without
        // lastCreated.
        Packet packet = new Packet(ServiceType.POKEMON_LIST_POST);
        packet.setField("lastCreated", lastCreated);
        packet.setField("lat", lat);
        packet.setField("lng", lng);
        PacketSenderThread.getInstance().send(packet);
    }

    //list user profile
    public static void pokemonListProfilePost(long lastCreated, double lat, double lng, long userId) {
        // Adds userId and the fixed type 2 to the same lastCreated and location fields as
        // pokemonListPost.
        Packet packet = new Packet(ServiceType.POKEMON_LIST_POST);
        packet.setField("lastCreated", lastCreated);
        packet.setField("lat", lat);
        packet.setField("lng", lng);
        packet.setField("userId", userId);
        packet.setField("type", 2);
        PacketSenderThread.getInstance().send(packet);
    }
    /**
     * Requests the gyms near the given location.
     * @param lat
     * @param lng
     */
    public static void pokemonListGymNearby(double lat, double lng) {
        // No lastCreated is sent, only the location and type 3.
        Packet packet = new Packet(ServiceType.POKEMON_LIST_POST);
        packet.setField("lat", lat);
        packet.setField("lng", lng);
        packet.setField("type", 3);
        PacketSenderThread.getInstance().send(packet);
    }

    public static void pokemonNewComment(Comment comment, long postUserId) {
        // A null comment is ignored and nothing is sent.
        if (comment == null) {
            return;
        }
        Packet packet = new Packet(ServiceType.POKEMON_NEW_COMMENT);
        packet.setField("postId", comment.getPostId());
        packet.setField("parentId", comment.getParentId());
        packet.setField("text", comment.getText());
        packet.setField("lat", comment.getLat());
        packet.setField("lng", comment.getLng());
        packet.setField("tmpId", comment.getTmpId());
        // postUserId comes from the caller, not from the comment object.
        packet.setField("postUserId", postUserId);
        PacketSenderThread.getInstance().send(packet);
    }

    public static void pokemonListComment(long postId, long parentId, long lastCreated) {
        Packet packet = new Packet(ServiceType.POKEMON_LIST_COMMENT);
        packet.setField("lastCreated", lastCreated);
        packet.setField("postId", postId);
        packet.setField("parentId", parentId);
        PacketSenderThread.getInstance().send(packet);
    }

    public static void follow(long userId, int relType) {
        Packet packet = new Packet(ServiceType.FOLLOW);
        packet.setField("userId", userId);
        packet.setField("relType", relType);
        PacketSenderThread.getInstance().send(packet);
    }

    public static void getListFriend(int type) {
        Packet packet = new Packet(ServiceType.LIST_FRIEND);
        packet.setField("type", type);
        PacketSenderThread.getInstance().send(packet);
    }

    public static void pokemonGetNearbyUser(double lat, double lng) {
        // type is always 1 for this request.
        Packet packet = new Packet(ServiceType.POKEMON_NEAR_BY_USER);
        packet.setField("lat", lat);
        packet.setField("lng", lng);
        packet.setField("type", 1);
        PacketSenderThread.getInstance().send(packet);
    }

    public static void pokemonListRankAll() {
        // Sends type 0 with no location; the nearby rank method sends type 1 and adds lat and lng.
        Packet packet = new Packet(ServiceType.POKEMON_LIST_RANK);
        packet.setField("type", 0);
        PacketSenderThread.getInstance().send(packet);
    }

    public static void pokemonListRankNearby(double lat, double lng) {
        Packet packet = new Packet(ServiceType.POKEMON_LIST_RANK);
        packet.setField("type", 1);
        packet.setField("lat", lat);
        packet.setField("lng", lng);
        PacketSenderThread.getInstance().send(packet);
    }
}
