/*
 * Covers the map tab, the own-profile tab and another user's profile against the live server, then
 * checks the network workers and caches beneath them directly. The screen tests sign in, let peers
 * post or log in nearby, and read lists through texts, which keeps only rows whose content view is
 * visible. The direct checks wrap a JSON body in a packet, pass it to a worker's process method,
 * and then read ContactManager, PostManager or Common.db.
 */
package com.bralerex;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bralerex.activity.ChatActivity;
import com.bralerex.activity.FriendInfoActivity;
import com.bralerex.activity.HomeActivity;
import com.bralerex.common.Common;
import com.bralerex.fragment.PokeFragment;
import com.bralerex.go.chat.R;
import com.bralerex.manager.ContactManager;
import com.bralerex.manager.PostManager;
import com.bralerex.model.Contact;
import com.bralerex.model.Post;
import com.bralerex.network.Packet;
import com.bralerex.network.ServiceType;
import com.bralerex.network.worker.Follow;
import com.bralerex.network.worker.PokemonListPost;
import com.bralerex.network.worker.PokemonNearbyUser;
import com.bralerex.network.worker.ProcessorBase;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** J11 map, J12 own profile, J13 another user's profile, and the rules under them. */
public class ProfileMapTest extends AppTestBase {

    /** The post texts a profile or feed list shows, top to bottom (the ad row has none). */
    static List<String> texts(View container) {
        ListView list = container.findViewById(R.id.lv_post);
        List<String> texts = new ArrayList<>();
        // Returns an empty list while the list view is missing or has no adapter, so it can be
        // polled before loading ends.
        if (list == null || list.getAdapter() == null) return texts;
        // The header is left out by unwrapping the adapter, and rows whose content view is hidden
        // are skipped.
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (row.findViewById(R.id.v_content).getVisibility() == View.VISIBLE)
                texts.add(((TextView) row.findViewById(R.id.tv_text)).getText().toString());
        }
        return texts;
    }

    static JSONObject post(String text, double lat, double lng, int type) throws Exception {
        // tmpId is fixed at 1; type 0 is a plain post, and the tests use 2 for a gym post.
        return new JSONObject().put("text", text).put("lat", lat).put("lng", lng).put("tmpId", 1).put("type", type);
    }

    static void process(ProcessorBase worker, JSONObject body) {
        // PING serves as the service for every worker here, since the packet is handed straight to
        // process.
        Packet packet = new Packet(ServiceType.PING);
        packet.setJsonData(body);
        packet.encodeJson();
        worker.process(packet);
    }

    @Test
    public void mapMarksNearbyUsersOpensTheirProfileAndAsksForGyms() throws Exception {
        Peer misty = new Peer("map-misty", "Misty", 20.1, 50.1);
        misty.send(ServiceType.POKEMON_NEW_POST, post("Hi", 20.1, 50.1, 0), ServiceType.POKEMON_NEW_POST);
        HomeActivity home = signIn("map-ash", "Ash", 20, 50);
        click(home, R.id.btn_tab_map);
        idleFor(100);
        SupportMapFragment mapFragment = (SupportMapFragment) home.getSupportFragmentManager()
                .findFragmentById(R.id.v_map).getChildFragmentManager().findFragmentById(R.id.v_map);
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(m -> map[0] = m);
        // Waits for both the user's own marker and the nearby peer's; the first marker is the
        // signed-in user at 20, 50.
        idleUntil(() -> map[0] != null && map[0].getMarkers().size() == 2);
        Marker mine = map[0].getMarkers().get(0), hers = map[0].getMarkers().get(1);
        assertEquals(20, mine.getPosition().latitude, 0);
        assertEquals(50.1, hers.getPosition().longitude, 0);
        remakeView(home.getSupportFragmentManager().findFragmentById(R.id.v_map)); // keeps one map
        map[0].clickMarker(mine);
        // Clicking one's own marker starts nothing, while the peer's marker opens
        // FriendInfoActivity with that peer's id.
        assertNull(shadowOf(home).getNextStartedActivity());
        map[0].clickMarker(hers);
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(FriendInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(misty.userId, profile.getLongExtra("userId", 0));

        // a later nearby list replaces the old markers
        process(new PokemonNearbyUser(), new JSONObject().put("list", new JSONArray()
                .put(new JSONObject().put("userId", misty.userId).put("name", "Misty").put("lat", 21).put("lng", 51))));
        idleFor(10);
        assertEquals(2, map[0].getMarkers().size());
        assertEquals(21, map[0].getMarkers().get(1).getPosition().latitude, 0);

        // gyms: the reply lands in the Life feed, which then shows the gym but not a later plain post
        View life = home.findViewById(R.id.v_life);
        // Waits until the plain post made before sign-in reaches the Life feed, so the later posts
        // arrive after the first load.
        idleUntil(() -> texts(life).contains("Hi"));
        misty.send(ServiceType.POKEMON_NEW_POST, post("Rock gym", 20.1, 50.1, 2), ServiceType.POKEMON_NEW_POST);
        misty.send(ServiceType.POKEMON_NEW_POST, post("Plain", 20.1, 50.1, 0), ServiceType.POKEMON_NEW_POST);
        HomeFeedTest.mapMenuShows(home, true);
        shadowOf(home).clickMenuItem(R.id.action_display_gym);
        // Asking for gyms fills the Life feed with the type 2 post, while the plain post sent just
        // after it stays out.
        idleUntil(() -> texts(life).contains("Rock gym"));
        assertFalse(texts(life).contains("Plain"));
    }

    @Test
    public void pokeTabShowsOwnHeaderAndOwnPostsNewestFirstPageByPage() throws Exception {
        Peer misty = new Peer("poke-misty", "Misty", -20, 30);
        misty.send(ServiceType.POKEMON_NEW_POST, post("Near", -20, 30, 0), ServiceType.POKEMON_NEW_POST);
        HomeActivity home = signIn("poke-ash", "Ash", -20, 30);
        Peer device = new Peer("poke-ash", "Ash", -20, 30); // the same account on another phone, far away
        for (int i = 1; i <= 22; i++)
            device.send(ServiceType.POKEMON_NEW_POST, post("Own " + i, 60, -100, 0), ServiceType.POKEMON_NEW_POST);
        click(home, R.id.btn_tab_poke);
        View poke = home.findViewById(R.id.v_poke);
        // The first page holds 20 of the 22, newest first. The name is shown upper-cased, and the
        // follow and chat buttons are hidden on one's own profile.
        idleUntil(() -> texts(poke).size() == 20);
        assertEquals("ASH", ((TextView) poke.findViewById(R.id.tv_pokemon_name)).getText().toString());
        assertEquals(View.GONE, poke.findViewById(R.id.btn_follow).getVisibility());
        assertEquals(View.GONE, poke.findViewById(R.id.btn_new_chat).getVisibility());
        assertEquals(List.of("Own 22", "Own 21", "Own 20"), texts(poke).subList(0, 3));
        // Rebuilding the fragment's view keeps the 20 loaded posts rather than starting again.
        remakeView(home.getSupportFragmentManager().findFragmentById(R.id.v_poke));
        assertEquals(20, texts(poke).size());

        ListView list = poke.findViewById(R.id.lv_post);
        // Selecting the last row scrolls to the end, which fetches the remaining two; the peer's
        // nearby post never appears here.
        list.setSelection(list.getCount() - 1);
        idleUntil(() -> texts(poke).size() == 22);
        assertEquals("Own 1", texts(poke).get(21));
        assertFalse(texts(poke).contains("Near"));
    }

    @Test
    public void anotherUsersProfileFollowsUnfollowsAndOpensTheChat() throws Exception {
        Peer misty = new Peer("friend-misty", "Misty", 40, -70);
        misty.send(ServiceType.POKEMON_NEW_POST, post("Misty's post", 40, -70, 0), ServiceType.POKEMON_NEW_POST);
        HomeActivity home = signIn("friend-ash", "Ash", 40, -70);
        Peer brock = new Peer("friend-brock", "Brock", -40, 70); // unknown to the app
        synchronized (serverLock()) { // before the USER_INFO reply there is nothing to follow
            FriendInfoActivity early = open(FriendInfoActivity.class,
                    new Intent(home, FriendInfoActivity.class).putExtra("userId", brock.userId));
            assertEquals(View.GONE, early.findViewById(R.id.btn_follow).getVisibility());
            assertEquals(View.GONE, early.findViewById(R.id.btn_new_chat).getVisibility());
            early.findViewById(R.id.im_avatar).performClick(); // no avatar to view yet
            PokeFragment poke = PokeFragment.newInstance(brock.userId);
            // commitNow adds the fragment at once, so its view exists for the checks below while
            // the lock still holds back the reply.
            early.getSupportFragmentManager().beginTransaction().add(poke, null).commitNow();
            assertEquals(View.GONE, poke.getView().findViewById(R.id.btn_follow).getVisibility());
            poke.getView().findViewById(R.id.im_avatar).performClick();
            assertNull(shadowOf(early).getNextStartedActivity());
        }
        View life = home.findViewById(R.id.v_life);
        idleUntil(() -> texts(life).contains("Misty's post"));
        ListView feed = life.findViewById(R.id.lv_post);
        feed.getAdapter().getView(1, null, feed).findViewById(R.id.tv_name).performClick(); // row under the header
        FriendInfoActivity info = open(FriendInfoActivity.class, shadowOf(home).getNextStartedActivity());
        View page = info.findViewById(R.id.v_contain);
        TextView follow = page.findViewById(R.id.btn_follow);
        // The name appears upper-cased in the header once the profile has loaded.
        idleUntil(() -> "MISTY".equals(((TextView) page.findViewById(R.id.tv_pokemon_name)).getText().toString()));
        assertEquals(List.of("Misty's post"), texts(page));
        assertEquals("Follow", follow.getText().toString());

        follow.performClick();
        idleUntil(() -> "Unfollow".equals(follow.getText().toString()));
        Peer device = new Peer("friend-ash", "Ash", 40, -70);
        // A second connection under the same account reads the friend list with type 0 to confirm
        // the follow reached the server.
        JSONArray friends = device.send(ServiceType.LIST_FRIEND, new JSONObject().put("type", 0), ServiceType.LIST_FRIEND)
                .getJSONArray("list");
        assertEquals(misty.userId, friends.getJSONObject(0).getLong("userId"));
        follow.performClick();
        idleUntil(() -> "Follow".equals(follow.getText().toString()));
        // After unfollowing, the stored relation type returns to 0.
        assertEquals(0, Common.db.getContact(misty.userId).getRelType());

        page.findViewById(R.id.btn_new_chat).performClick();
        Intent chat = shadowOf(info).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(misty.userId, chat.getLongExtra("userId", 0));
    }

    @Test
    public void nearbyUsersStayOutOfTheContactsWhichReadThroughTheDatabase() throws Exception {
        // With userId 7 as the current user, the nearby list's entry for 7 is left out of the
        // nearby map.
        Common.userId = 7;
        process(new PokemonNearbyUser(), new JSONObject().put("list", new JSONArray()
                .put(new JSONObject().put("userId", 7).put("name", "Me").put("lat", 1).put("lng", 1))
                .put(new JSONObject().put("userId", 8).put("name", "Nia").put("lat", 1).put("lng", 1))));
        ContactManager contacts = ContactManager.getInstance();
        assertEquals(List.of(8L), new ArrayList<>(contacts.getNearbyContacts().keySet()));
        // Nearby users are kept apart from contacts: getContact finds nothing for 8 until the
        // database holds it.
        assertNull(contacts.getContact(8));
        Contact nia = new Contact();
        nia.setUserId(8);
        nia.setName("Nia B");
        Common.db.insertContact(nia);
        // getContact then reads the database row and caches it, so the second call returns the
        // same object, while the nearby copy keeps its own name.
        Contact cached = contacts.getContact(8);
        assertEquals("Nia B", cached.getName());
        assertSame(cached, contacts.getContact(8));
        assertEquals("Nia", contacts.getContactNearBy(8).getName());
    }

    @Test
    public void followRepliesAreStoredOnlyWhenAcceptedForAKnownContact() throws Exception {
        Contact nia = new Contact();
        nia.setUserId(8);
        Common.db.insertContact(nia);
        // A reply with r 1 leaves relType at 0; one with r 0 stores relType 1 in both the database
        // and the cached contact.
        process(new Follow(), new JSONObject().put("r", 1).put("userId", 8).put("relType", 1));
        assertEquals(0, Common.db.getContact(8).getRelType());
        process(new Follow(), new JSONObject().put("r", 0).put("userId", 8).put("relType", 1));
        assertEquals(1, Common.db.getContact(8).getRelType());
        assertEquals(1, ContactManager.getInstance().getContact(8).getRelType());
        // An accepted reply for user 9, who has no database row, creates none.
        process(new Follow(), new JSONObject().put("r", 0).put("userId", 9).put("relType", 1));
        assertNull(Common.db.getContact(9));
    }

    @Test
    public void aProfileListKeepsItsPostsOutOfTheFeedUntilTheFeedListsThem() throws Exception {
        Common.userId = 7;
        JSONObject older = new JSONObject().put("postId", 1).put("userId", 7).put("text", "older").put("created", 100);
        JSONObject newer = new JSONObject().put("postId", 2).put("userId", 7).put("text", "newer").put("created", 200);
        // A list carrying userId 7 counts as a profile list: its posts go to the profile, newest
        // first, and none go to the main list.
        process(new PokemonListPost(), new JSONObject().put("userId", 7).put("list", new JSONArray().put(older).put(newer)));
        PostManager posts = PostManager.getInstance();
        assertEquals(Collections.emptyList(), posts.getListInMain());
        assertEquals("newer", posts.getListInProfile(7).get(0).getText());
        // A feed list without userId puts the older post into the main list. Sending the profile
        // list again afterwards adds no second copy there, and the profile stays at two.
        process(new PokemonListPost(), new JSONObject().put("list", new JSONArray().put(older)));
        process(new PokemonListPost(), new JSONObject().put("userId", 7).put("list", new JSONArray().put(older)));
        List<Post> main = posts.getListInMain();
        assertEquals(1, main.size());
        assertEquals("older", main.get(0).getText());
        assertEquals(2, posts.getListInProfile(7).size());
    }
}
