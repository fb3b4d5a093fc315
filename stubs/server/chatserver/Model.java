// Stand-in for the chat server's storage: the users, messages, conversations, posts and comments the
// real server keeps, held in memory. Guarded by the Services lock.
package chatserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class Model {

    private Model() {
    }

    static final class User {
        final long id;
        final String username;
        String name = "", avatar = "", mind = "", gcm = "";
        int teamId, radius = 500000;
        double lat, lng;
        long modified;
        final Set<Long> follows = new HashSet<>(), blocked = new HashSet<>();
        final List<Conn> conns = new ArrayList<>();
        /** Frames for this user while offline, sent at the next login. */
        final List<byte[]> held = new ArrayList<>();

        User(long id, String username, long modified) {
            this.id = id;
            this.username = username;
            this.modified = modified;
        }
    }

    /** from is always the author; to is the peer, or the chat id (0 public, 1..3 team) for conType 2. */
    record Msg(long from, long to, int conType, int type, long msgId, long created, String text, String url,
            int width, int height, double lat, double lng, double msgLat, double msgLng) {

        static Msg of(User sender, long created, JSONObject b) {
            return new Msg(sender.id, b.optLong("to"), b.optInt("conType"), b.optInt("type"), b.optLong("msgId"),
                    created, b.optString("text"), b.optString("url"), b.optInt("width"), b.optInt("height"),
                    b.optDouble("lat", 0), b.optDouble("lng", 0), sender.lat, sender.lng);
        }

        /** shift 1 gives the type as a receiver stores it. conType 2 carries from = to = chat id. */
        JSONObject json(int shift) throws JSONException {
            return Services.obj("from", conType == 2 ? to : from, "to", to, "senderId", from, "conType", conType,
                    "type", type + shift, "msgId", msgId, "created", created, "text", text, "url", url,
                    "width", width, "height", height, "lat", lat, "lng", lng, "msgLat", msgLat, "msgLng", msgLng);
        }
    }

    /** A private conversation between two users; the marks are keyed by user id. */
    static final class Conv {
        final List<Msg> msgs = new ArrayList<>();
        /** Messages sent to the key user are delivered up to the value. */
        final Map<Long, Long> delivered = new HashMap<>();
        /** The key user has seen the peer's messages up to the value. */
        final Map<Long, Long> seen = new HashMap<>();
        final Map<Long, Integer> unread = new HashMap<>();

        Msg last() {
            return msgs.get(msgs.size() - 1);
        }

        long lastFrom(long sender) {
            for (int i = msgs.size() - 1; i >= 0; i--) {
                if (msgs.get(i).from == sender) {
                    return msgs.get(i).created;
                }
            }
            return 0;
        }
    }

    static final class Post {
        final long id, created;
        final long userId;
        final int teamId;
        final JSONObject b;
        int numComment;
        final Map<Long, Integer> votes = new HashMap<>();

        /** b is the POKEMON_NEW_POST request. */
        Post(long id, User author, long created, JSONObject b) {
            this.id = id;
            this.userId = author.id;
            this.teamId = author.teamId;
            this.created = created;
            this.b = b;
        }

        double lat() {
            return b.optDouble("lat", 0);
        }

        double lng() {
            return b.optDouble("lng", 0);
        }

        int score() {
            int sum = 0;
            for (int v : votes.values()) {
                sum += v;
            }
            return sum;
        }

        JSONObject json(long viewer) throws JSONException {
            return Services.obj("postId", id, "tmpId", b.optLong("tmpId"), "text", b.optString("text"),
                    "userId", userId, "created", created, "lat", lat(), "lng", lng(), "numComment", numComment,
                    "score", score(), "set", votes.getOrDefault(viewer, 0), "url", b.optString("url"),
                    "width", b.optInt("width"), "height", b.optInt("height"), "type", b.optInt("type"),
                    "teamId", teamId);
        }
    }

    record Comment(long id, long postId, long tmpId, long userId, String text, double lat, double lng, long created,
            int teamId) {

        JSONObject json() throws JSONException {
            return Services.obj("commentId", id, "postId", postId, "parentId", postId, "tmpId", tmpId,
                    "text", text, "userId", userId, "created", created, "lat", lat, "lng", lng, "teamId", teamId);
        }
    }

    /** Haversine distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
