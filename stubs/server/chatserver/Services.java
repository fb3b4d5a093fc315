// Stand-in for the chat server's service logic: one handler per ServiceType code the app sends, building
// the replies and pushes its network workers read.
package chatserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import chatserver.Model.Comment;
import chatserver.Model.Conv;
import chatserver.Model.Msg;
import chatserver.Model.Post;
import chatserver.Model.User;

/**
 * Conn reader threads call handle, which is synchronized on this object, so only one handler runs
 * at a time and the Model objects are touched under that lock; closed and ChatServer.pingAnswers
 * take the same lock. POKEMON_LOGIN binds a connection to a User; every other service is dropped
 * until that happens, then goes to one handler. Each handler reads the request body, updates the
 * maps and lists, and answers on the requesting connection or pushes to other users' connections.
 * List replies go through sendList, which splits them into packets below MAX_BODY, and frames
 * pushed with hold to a user who has no open connection wait in User.held until its next login.
 */
final class Services {
    static final int PING = 0, LOGOUT = 4, SCAN_PHONEBOOK = 5, UPDATE_INFO = 6, GET_SESSIONS = 7, SET_RELATIONSHIP = 8,
            REGISTER_GCM = 12, MESSAGE = 14, MESSAGE_REPORT_SENT = 15, MESSAGE_REPORT_DELIVERY = 16,
            CLOUD_CONVERSATION = 17, CLOUD_MESSAGE = 18, USER_INFO = 19, SEEN_MESSAGE = 20, FOLLOW = 21,
            LIST_FRIEND = 22, NOTIFICATION = 23, POKEMON_LOGIN = 101, POKEMON_NEW_POST = 102,
            POKEMON_SET_SCORE = 103, POKEMON_LIST_POST = 104, POKEMON_NEW_COMMENT = 105,
            POKEMON_LIST_COMMENT = 106, POKEMON_NEAR_BY_USER = 107, POKEMON_LIST_RANK = 108;
    /** Server bodies must stay under 32767 bytes; this leaves room for the list's head. */
    private static final int MAX_BODY = 32000;
    /**
     * PAGE caps the posts or comments in one list reply; MESSAGES caps the history that
     * cloudMessage returns.
     */
    private static final int PAGE = 20, MESSAGES = 50;

    private final Map<Long, User> users = new HashMap<>();
    private final Map<String, User> byUsername = new HashMap<>();
    /**
     * Keyed by key(a, b), so both directions between a pair of users share one Conv.
     */
    private final Map<String, Conv> convs = new HashMap<>();
    /**
     * Messages with conType 2 (the public chat and the team chats), in the order they were sent.
     */
    private final List<Msg> chatMsgs = new ArrayList<>();
    private final List<Post> posts = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    /**
     * Id counters start at 1 and only grow, so id 0 is never given to a record.
     */
    private long lastTime, nextUserId = 1, nextPostId = 1, nextCommentId = 1, nextNotificationId = 1;
    /** Answers to the keepalive PING (a logged-in client's PING is never answered with another). */
    int pingAnswers;

    synchronized void handle(Conn c, int service, JSONObject b) throws JSONException {
        // Login is the only service accepted on a connection that has no user yet.
        if (service == POKEMON_LOGIN) {
            login(c, b);
            return;
        }
        User u = c.user;
        // Before login, or after logout, requests are dropped without any reply.
        if (u == null) {
            return;
        }
        switch (service) {
            case PING -> pingAnswers++;
            case MESSAGE -> message(c, u, b);
            case MESSAGE_REPORT_DELIVERY -> delivery(u, b);
            case SEEN_MESSAGE -> seen(u, b);
            case CLOUD_CONVERSATION -> cloudConversation(c, u, b.optLong("lastSync"));
            case CLOUD_MESSAGE -> cloudMessage(c, u, b);
            case USER_INFO -> userInfo(c, b);
            case UPDATE_INFO -> updateInfo(u, b);
            case FOLLOW -> follow(c, u, b);
            case LIST_FRIEND -> listFriend(c, u);
            case SCAN_PHONEBOOK -> scanPhonebook(c);
            case SET_RELATIONSHIP -> block(u, b);
            case POKEMON_NEW_POST -> newPost(c, u, b);
            case POKEMON_LIST_POST -> listPost(c, u, b);
            case POKEMON_SET_SCORE -> setScore(c, u, b);
            case POKEMON_NEW_COMMENT -> newComment(c, u, b);
            case POKEMON_LIST_COMMENT -> listComment(c, u, b);
            case POKEMON_NEAR_BY_USER -> nearby(c, u, b);
            case POKEMON_LIST_RANK -> rank(c, u, b);
            case REGISTER_GCM -> registerGcm(c, u, b);
            case LOGOUT -> logout(c, u);
            case GET_SESSIONS -> sessions(c, u);
            // Codes with no handler here, such as MESSAGE_REPORT_SENT or NOTIFICATION from a
            // client, are ignored.
            default -> {
            }
        }
    }

    synchronized void closed(Conn c) {
        // Runs when a Conn closes. The User itself stays, so later pushes with hold are kept for
        // its next login.
        if (c.user != null) {
            c.user.conns.remove(c);
        }
    }

    /**
     * Takes alternating keys and values: obj("r", 0, "url", u) gives {"r":0,"url":u}. An odd count
     * throws an index error, and a key that is not a String fails the cast.
     */
    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /** A unique, increasing epoch-millisecond stamp. */
    private long now() {
        // Example: two calls within the same millisecond 1000 give 1000 and 1001, so created
        // stamps never tie and lastSync comparisons stay strict even if the clock steps back.
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return lastTime;
    }

    private JSONObject profile(User u) throws JSONException {
        // phone is always empty, and score is recomputed from the posts on every call.
        return obj("userId", u.id, "name", u.name, "phone", "", "avatar", u.avatar, "mind", u.mind,
                "modified", u.modified, "score", score(u), "teamId", u.teamId);
    }

    private int score(User u) {
        int sum = 0;
        for (Post p : posts) {
            // A user's score is the sum of the vote totals on all of their posts, a pass over
            // every post.
            sum += p.userId == u.id ? p.score() : 0;
        }
        return sum;
    }

    private static boolean near(User u, double lat, double lng, double fromLat, double fromLng) {
        // The radius is the user passed in, in metres; the default 500000 means 500 km.
        return Model.distance(lat, lng, fromLat, fromLng) <= u.radius;
    }

    private static String key(long a, long b) {
        // Example: key(7, 3) and key(3, 7) are both 3_7.
        return Math.min(a, b) + "_" + Math.max(a, b);
    }

    /** Sends to every connection of v; when v has none, keeps the frame for its next login if hold. */
    private void push(User v, int service, JSONObject body, boolean hold) {
        // Pushes sent with hold false, such as public and team chat or profile updates, are lost
        // for a user with no open connection.
        if (v.conns.isEmpty()) {
            if (hold) {
                v.held.add(Conn.frame(service, body));
            }
            return;
        }
        for (Conn k : v.conns) {
            k.send(service, body);
        }
    }

    /** Sends items under key in as many packets as the size limit needs (at least one); done marks the last. */
    private static void sendList(Conn c, int service, JSONObject head, String key, List<JSONObject> items,
            boolean done) throws JSONException {
        // base counts the head, the key and a 20-byte margin for the key's quotes, the array
        // brackets and the done field. Example: with an empty head and key list, base is 2 + 4 +
        // 20 = 26.
        int base = size(head) + key.length() + 20, total = base;
        JSONArray part = new JSONArray();
        for (JSONObject item : items) {
            // The extra byte is the comma between array items.
            int n = size(item) + 1;
            // Example: three 15000-byte items. The totals reach 15027 and 30028; the third would
            // make 45029, over 32000, so the first two go out and the third starts a new packet.
            // An item too large on its own still gets a packet of its own.
            if (part.length() > 0 && total + n > MAX_BODY) {
                // Packets before the last carry done 0 when the list is marked done; lists sent
                // with done false carry no done field at all.
                c.send(service, listPacket(head, key, part, done ? 0 : -1));
                part = new JSONArray();
                total = base;
            }
            part.put(item);
            total += n;
        }
        // This last packet is always sent, so an empty list still produces one packet, such as
        // {"list":[],"done":1}.
        c.send(service, listPacket(head, key, part, done ? 1 : -1));
    }

    private static JSONObject listPacket(JSONObject head, String key, JSONArray part, int done)
            throws JSONException {
        // Each packet copies the head through its text, so putting the list into one copy does not
        // alter the caller's head or the other packets.
        JSONObject o = new JSONObject(head.toString()).put(key, part);
        return done < 0 ? o : o.put("done", done);
    }

    private static int size(JSONObject o) {
        return o.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    private void login(Conn c, JSONObject b) throws JSONException {
        String username = b.optString("username");
        long userId = b.optLong("userId");
        // With neither a username nor a positive userId the reply is r 1, and the connection stays
        // without a user.
        if (username.isEmpty() && userId <= 0) {
            c.send(POKEMON_LOGIN, obj("r", 1, "name", ""));
            return;
        }
        // A username takes precedence over userId. An unknown one creates a new user with the next
        // id, not the requested one: a login with userId 99 and no user 99 gets a fresh id and an
        // empty username.
        User u = username.isEmpty() ? users.get(userId) : byUsername.get(username);
        if (u == null) {
            u = new User(nextUserId++, username, now());
            u.name = b.optString("name");
            users.put(u.id, u);
            if (!username.isEmpty()) {
                byUsername.put(username, u);
            }
        }
        // Absent fields keep the stored position and radius.
        u.lat = b.optDouble("lat", u.lat);
        u.lng = b.optDouble("lng", u.lng);
        u.radius = b.optInt("radius", u.radius);
        // Logging in as another user moves the connection over; logging in again as the same user
        // does not add it twice.
        if (c.user != null && c.user != u) {
            c.user.conns.remove(c);
        }
        if (c.user != u) {
            u.conns.add(c);
        }
        c.user = u;
        c.deviceName = b.optString("name");
        // The session id sent back is the connection id, the same one that GET_SESSIONS lists.
        c.send(POKEMON_LOGIN, profile(u).put("r", 0).put("username", u.username).put("sessionId", c.id));
        // Held frames follow the login reply in the order they were kept, and are then cleared so
        // they are sent only once.
        for (byte[] frame : u.held) {
            c.sendFrame(frame);
        }
        u.held.clear();
    }

    private void message(Conn c, User u, JSONObject b) throws JSONException {
        Msg m = Msg.of(u, now(), b);
        // The sent report echoes the client's msgId with the server's timestamp, and goes out
        // before any push.
        c.send(MESSAGE_REPORT_SENT, obj("msgId", m.msgId(), "created", m.created()));
        JSONObject push = m.json(0).put("senderModified", u.modified);
        // Chat messages are stored and pushed to every other user now in that chat, without hold,
        // so an offline user gets them only through CLOUD_MESSAGE.
        if (m.conType() == 2) {
            chatMsgs.add(m);
            for (User v : users.values()) {
                if (v != u && inChat(v, m)) {
                    push(v, MESSAGE, push, false);
                }
            }
            return;
        }
        User to = users.get(m.to());
        // A message to an unknown user is dropped, after the sent report.
        if (to == null) {
            return;
        }
        Conv cv = convs.computeIfAbsent(key(u.id, to.id), k -> new Conv());
        cv.msgs.add(m);
        // A message to oneself, or to a recipient who blocked the sender, is stored but adds no
        // unread count and is not pushed.
        if (to != u && !to.blocked.contains(u.id)) {
            cv.unread.merge(to.id, 1, Integer::sum);
            push(to, MESSAGE, push, true);
        }
    }

    private static boolean inChat(User v, Msg m) {
        // Chat 0 reaches users within their own radius of where the sender stood; any other chat
        // id must equal the user's team id.
        return m.to() == 0 ? near(v, m.msgLat(), m.msgLng(), v.lat, v.lng) : v.teamId == m.to();
    }

    private void delivery(User u, JSONObject b) throws JSONException {
        int conType = b.optInt("conType");
        JSONArray senders = b.optJSONArray("arrSender");
        // Chats (conType 2) have no delivery marks.
        if (conType == 2 || senders == null) {
            return;
        }
        for (int i = 0; i < senders.length(); i++) {
            User s = users.get(senders.optLong(i));
            Conv cv = s == null ? null : convs.get(key(s.id, u.id));
            if (cv == null || s == u) {
                continue;
            }
            // The mark is capped at the sender's latest message and only moves forward. Example: a
            // report of 5000 with the sender's last at 4000 and the mark at 3000 sets and pushes
            // 4000; a later report of 3500 changes nothing.
            long t = Math.min(b.optLong("lastCreatedMsg"), cv.lastFrom(s.id));
            if (t > cv.delivered.getOrDefault(u.id, 0L)) {
                cv.delivered.put(u.id, t);
                push(s, MESSAGE_REPORT_DELIVERY,
                        obj("lastCreatedMsgDelivered", t, "conId", u.id, "conType", conType), true);
            }
        }
    }

    private void seen(User u, JSONObject b) {
        Conv cv = convs.get(key(u.id, b.optLong("conId")));
        // A Conv exists only once a message was added, so last() has an element. The seen mark
        // becomes the newest message in the conversation, whoever sent it, and the unread count
        // resets to 0.
        if (cv != null && b.optInt("conType") != 2) {
            cv.seen.put(u.id, cv.last().created());
            cv.unread.put(u.id, 0);
        }
    }

    private void cloudConversation(Conn c, User u, long lastSync) throws JSONException {
        List<Conv> list = new ArrayList<>();
        for (Conv cv : convs.values()) {
            Msg last = cv.last();
            // Only conversations that involve u and whose newest message is later than lastSync
            // are listed, oldest first.
            if (last.created() > lastSync && (last.from() == u.id || last.to() == u.id)) {
                list.add(cv);
            }
        }
        list.sort(Comparator.comparingLong(cv -> cv.last().created()));
        List<JSONObject> items = new ArrayList<>();
        for (Conv cv : list) {
            items.add(conversation(u.id, cv));
        }
        sendList(c, CLOUD_CONVERSATION, new JSONObject(), "list", items, true);
    }

    private static JSONObject conversation(long me, Conv cv) throws JSONException {
        Msg last = cv.last();
        // The peer is the other end of the last message, and it also serves as conId.
        long peer = last.from() == me ? last.to() : last.from();
        long delivered = cv.delivered.getOrDefault(peer, 0L), seen = cv.seen.getOrDefault(me, 0L);
        boolean mine = last.from() == me;
        int status = mine ? (delivered >= last.created() ? 2 : 1) : (seen >= last.created() ? 1 : 0);
        JSONObject lastMsg = obj("senderId", last.from(), "msgId", last.msgId(), "type",
                last.type() + (mine ? 0 : 1), "text", last.text());
        return obj("conId", peer, "type", 0, "unread", cv.unread.getOrDefault(me, 0), "status", status,
                "modified", last.created(), "lastCreatedMsg", last.created(), "lastCreatedMsgDelivered", delivered,
                "lastCreatedMsgSeen", seen, "lastMsg", lastMsg);
    }

    private void cloudMessage(Conn c, User u, JSONObject b) throws JSONException {
        long conId = b.optLong("conId"), lastSync = b.optLong("lastSync");
        // A radius in the request overrides the user's own, for the public chat only.
        int conType = b.optInt("conType"), radius = b.optInt("radius", u.radius);
        List<Msg> found = new ArrayList<>();
        if (conType == 2) {
            for (Msg m : chatMsgs) {
                // Team chats match by chat id alone; the public chat uses the distance from u's
                // current position.
                if (m.to() == conId && (conId != 0
                        || Model.distance(m.msgLat(), m.msgLng(), u.lat, u.lng) <= radius)) {
                    found.add(m);
                }
            }
        } else if (convs.containsKey(key(u.id, conId))) {
            found.addAll(convs.get(key(u.id, conId)).msgs);
        }
        // Messages at or before lastSync are dropped, then the newest MESSAGES are kept in order.
        // Example: 80 newer messages return the last 50.
        found.removeIf(m -> m.created() <= lastSync);
        List<JSONObject> items = new ArrayList<>();
        for (Msg m : found.subList(Math.max(0, found.size() - MESSAGES), found.size())) {
            // Messages from others get type plus 1; u's own keep the type they were sent with.
            items.add(m.json(m.from() == u.id ? 0 : 1));
        }
        sendList(c, CLOUD_MESSAGE, obj("conId", conId, "conType", conType), "list", items, false);
    }

    private void userInfo(Conn c, JSONObject b) throws JSONException {
        JSONArray ids = b.optJSONArray("list");
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            User v = users.get(ids.optLong(i));
            // An unknown id still gets an entry with r 0 and blank fields, so the reply has one
            // item per requested id, in request order.
            items.add(v != null ? profile(v).put("r", 0) : obj("r", 0, "userId", ids.optLong(i), "name", "",
                    "phone", "", "avatar", "", "mind", "", "modified", 0, "teamId", 0, "score", 0));
        }
        // purpose and queueId are echoed back unchanged in every packet.
        sendList(c, USER_INFO, obj("purpose", b.optInt("purpose"), "queueId", b.optLong("queueId")), "list",
                items, false);
    }

    private void updateInfo(User u, JSONObject b) throws JSONException {
        // Absent fields keep their current value; modified is stamped anew on every update.
        u.name = b.optString("name", u.name);
        u.mind = b.optString("mind", u.mind);
        u.avatar = b.optString("avatar", u.avatar);
        u.teamId = b.optInt("teamId", u.teamId);
        u.radius = b.optInt("radius", u.radius);
        u.modified = now();
        // Goes only to u's own connections, the requester included, and is not held.
        push(u, UPDATE_INFO, obj("data", profile(u)), false);
    }

    private void follow(Conn c, User u, JSONObject b) throws JSONException {
        long id = b.optLong("userId");
        int relType = b.optInt("relType");
        // relType 1 follows, any other value unfollows; an unknown user id changes nothing and
        // gets r 1.
        if (users.containsKey(id)) {
            if (relType == 1) {
                u.follows.add(id);
            } else {
                u.follows.remove(id);
            }
        }
        c.send(FOLLOW, obj("r", users.containsKey(id) ? 0 : 1, "userId", id, "relType", relType));
    }

    private void listFriend(Conn c, User u) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (long id : u.follows) {
            User v = users.get(id);
            // follow adds only ids found in users, and no user is ever removed, so v is not null
            // here.
            items.add(obj("userId", id, "phone", "", "name", v.name, "avatar", v.avatar, "mind", v.mind,
                    "relType", 1));
        }
        sendList(c, LIST_FRIEND, new JSONObject(), "list", items, true);
    }

    /**
     * The phonebook's users are matched by phone, and no request gives a user here a phone (profiles carry
     * phone ""), so none of the numbers matches: one empty list with done 1, which ends the client's scan.
     */
    private void scanPhonebook(Conn c) throws JSONException {
        sendList(c, SCAN_PHONEBOOK, new JSONObject(), "list", new ArrayList<>(), true);
    }

    private void block(User u, JSONObject b) {
        // blockType 1 blocks and any other value unblocks; a request without blockType changes
        // nothing, and no reply is sent. Blocking is checked only in message.
        if (b.has("blockType")) {
            if (b.optInt("blockType") == 1) {
                u.blocked.add(b.optLong("userId"));
            } else {
                u.blocked.remove(b.optLong("userId"));
            }
        }
    }

    private void newPost(Conn c, User u, JSONObject b) throws JSONException {
        // The post keeps the whole request, which its text, position and type are read from later;
        // teamId is fixed at the author's team at posting time.
        Post p = new Post(nextPostId++, u, now(), b);
        posts.add(p);
        // tmpId is echoed so the client can pair its temporary post with the new id.
        c.send(POKEMON_NEW_POST, obj("r", 0, "tmpId", b.optLong("tmpId"), "postId", p.id, "created", p.created));
    }

    private Post post(long id) {
        // Linear search; an unknown id gives null.
        for (Post p : posts) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    /** Feed (no type), profile (type 2, by userId) or gyms (type 3, type-2 posts); newest first, one page. */
    private void listPost(Conn c, User u, JSONObject b) throws JSONException {
        int type = b.optInt("type");
        // A positive lastCreated pages back to posts strictly older than it; 0 starts from the
        // newest.
        long lastCreated = b.optLong("lastCreated"), profileId = type == 2 ? b.optLong("userId") : 0;
        // The distance centre defaults to the requester's stored position.
        double lat = b.optDouble("lat", u.lat), lng = b.optDouble("lng", u.lng);
        List<JSONObject> items = new ArrayList<>();
        // Posts are appended with increasing now() stamps, so walking backwards gives newest
        // first; the walk stops at PAGE matches.
        for (int i = posts.size() - 1; i >= 0 && items.size() < PAGE; i--) {
            Post p = posts.get(i);
            // Profile lists ignore distance. Other types need the post within the requester's
            // radius of the centre; type 3 also needs the post's own type to be 2.
            boolean shown = type == 2 ? p.userId == profileId
                    : (type != 3 || p.b.optInt("type") == 2) && near(u, p.lat(), p.lng(), lat, lng);
            if (shown && (lastCreated <= 0 || p.created < lastCreated)) {
                items.add(p.json(u.id));
            }
        }
        // The head carries userId only for profile lists with a positive id.
        JSONObject head = profileId > 0 ? obj("userId", profileId) : new JSONObject();
        sendList(c, POKEMON_LIST_POST, head, "list", items, false);
    }

    private void setScore(Conn c, User u, JSONObject b) throws JSONException {
        Post p = post(b.optLong("postId"));
        // The vote is reduced to its sign, so set 5 counts as 1. A user holds at most one vote per
        // post; 0 removes it.
        int set = Integer.signum(b.optInt("set"));
        if (p != null) {
            if (set == 0) {
                p.votes.remove(u.id);
            } else {
                p.votes.put(u.id, set);
            }
        }
        // An unknown post gets r 1 and score 0, with the request's postId echoed.
        c.send(POKEMON_SET_SCORE, obj("r", p == null ? 1 : 0, "set", set, "postId", b.optLong("postId"),
                "score", p == null ? 0 : p.score()));
    }

    private void newComment(Conn c, User u, JSONObject b) throws JSONException {
        Post p = post(b.optLong("postId"));
        long tmpId = b.optLong("tmpId");
        // An unknown post gets r 1 with zero ids, and nothing is stored.
        if (p == null) {
            c.send(POKEMON_NEW_COMMENT, obj("r", 1, "tmpId", tmpId, "commentId", 0, "created", 0));
            return;
        }
        Comment cm = new Comment(nextCommentId++, p.id, tmpId, u.id, b.optString("text"), b.optDouble("lat", 0),
                b.optDouble("lng", 0), now(), u.teamId);
        comments.add(cm);
        p.numComment++;
        c.send(POKEMON_NEW_COMMENT, obj("r", 0, "tmpId", tmpId, "commentId", cm.id(), "created", cm.created()));
        User owner = users.get(p.userId);
        // Commenting on one's own post notifies no one; an offline owner gets the notification at
        // the next login.
        if (owner != null && owner != u) {
            push(owner, NOTIFICATION, obj("type", 0, "notificationId", nextNotificationId++, "from", u.id,
                    "text", cm.text(), "created", cm.created(), "userId", owner.id, "postId", p.id,
                    "commentId", cm.id(), "read", 0), true);
        }
    }

    private void listComment(Conn c, User u, JSONObject b) throws JSONException {
        Post p = post(b.optLong("postId"));
        if (p == null) {
            return;
        }
        long lastCreated = b.optLong("lastCreated");
        List<JSONObject> items = new ArrayList<>();
        // Newest first, at most PAGE, paged by lastCreated the same way as posts.
        for (int i = comments.size() - 1; i >= 0 && items.size() < PAGE; i--) {
            Comment cm = comments.get(i);
            if (cm.postId() == p.id && (lastCreated <= 0 || cm.created() < lastCreated)) {
                items.add(cm.json());
            }
        }
        // The head carries the post itself, including the viewer's own vote.
        sendList(c, POKEMON_LIST_COMMENT, obj("post", p.json(u.id)), "list", items, false);
    }

    private void nearby(Conn c, User u, JSONObject b) throws JSONException {
        // The sent position is stored first, so it also counts later for others' nearby lists,
        // ranks and the public chat.
        u.lat = b.optDouble("lat", u.lat);
        u.lng = b.optDouble("lng", u.lng);
        List<JSONObject> items = new ArrayList<>();
        for (User v : users.values()) {
            // Distance is checked against the requester's radius, not the other user's.
            if (v != u && near(u, v.lat, v.lng, u.lat, u.lng)) {
                items.add(obj("userId", v.id, "phone", "", "name", v.name, "avatar", v.avatar, "mind", v.mind,
                        "lat", v.lat, "lng", v.lng));
            }
        }
        sendList(c, POKEMON_NEAR_BY_USER, new JSONObject(), "list", items, false);
    }

    /** type 0 ranks everyone, type 1 the users within the requester's radius of lat/lng. */
    private void rank(Conn c, User u, JSONObject b) throws JSONException {
        int type = b.optInt("type");
        double lat = b.optDouble("lat", u.lat), lng = b.optDouble("lng", u.lng);
        List<User> ranked = new ArrayList<>();
        for (User v : users.values()) {
            // With type 1 the requester is always included, so myRank below is at least 1 and
            // myScore is set.
            if (type != 1 || v == u || near(u, v.lat, v.lng, lat, lng)) {
                ranked.add(v);
            }
        }
        Map<Long, Integer> scores = new HashMap<>();
        for (User v : ranked) {
            scores.put(v.id, score(v));
        }
        // Highest score first, ties by lower id. Example: scores 1:3, 2:5, 3:3 rank users 2, 1, 3.
        ranked.sort(Comparator.comparingInt((User v) -> -scores.get(v.id)).thenComparingLong(v -> v.id));
        JSONArray top = new JSONArray();
        // Only the first 10 are listed, while myRank is the requester's 1-based place in the whole
        // ranked list.
        for (int i = 0; i < Math.min(10, ranked.size()); i++) {
            User v = ranked.get(i);
            top.put(obj("userId", v.id, "phone", "", "name", v.name, "avatar", v.avatar, "mind", v.mind,
                    "lat", v.lat, "lng", v.lng, "score", scores.get(v.id), "rank", i + 1));
        }
        c.send(POKEMON_LIST_RANK, obj("type", type, "top10", top, "myRank", ranked.indexOf(u) + 1,
                "myScore", scores.get(u.id)));
    }

    private void registerGcm(Conn c, User u, JSONObject b) throws JSONException {
        boolean unregister = b.optBoolean("isUnregister");
        // Unregistering clears the stored id; the reply echoes the request's id either way.
        u.gcm = unregister ? "" : b.optString("registerGcmId");
        c.send(REGISTER_GCM, obj("r", 0, "registerGcmId", b.optString("registerGcmId"),
                "isUnregister", unregister));
    }

    private void logout(Conn c, User u) throws JSONException {
        // The socket stays open: after the reply the connection is unbound, its later requests are
        // dropped, and it may log in again.
        u.gcm = "";
        c.send(LOGOUT, obj("r", 0));
        u.conns.remove(c);
        c.user = null;
    }

    private void sessions(Conn c, User u) throws JSONException {
        JSONArray list = new JSONArray();
        // Lists every open connection of the user, the requester's included; platform type is
        // always 2 and version empty.
        for (Conn k : u.conns) {
            list.put(obj("platformType", 2, "platformVersion", "", "sessionId", k.id, "deviceName",
                    k.deviceName));
        }
        c.send(GET_SESSIONS, obj("r", 0, "list", list));
    }
}
