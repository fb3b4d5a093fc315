/*
 * Stores a list of posts from the server and passes them to listeners in arrival order. As in the
 * other list handlers, unknown authors send the packet to WaitForGetUserInfo before any post is
 * touched. The top-level userId tells a profile list (above 0) from the main feed (0 or absent),
 * and that choice sets each post's displayInMain flag.
 */
package com.bralerex.network.worker;

import com.bralerex.common.Common;
import com.bralerex.common.DateTimeUtils;
import com.bralerex.common.NotifySerivce;
import com.bralerex.common.WaitForGetUserInfo;
import com.bralerex.manager.ContactManager;
import com.bralerex.manager.PostManager;
import com.bralerex.model.Post;
import com.bralerex.network.Packet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PokemonListPost extends ProcessorBase
{

    @Override
    public void process(Packet packet)
    {
        packet.decodeJson();
        try
        {
            // An absent userId counts as the main feed.
            long profileId = packet.optFieldLong("userId",0);

            JSONArray array = packet.getFieldJsonArray("list");

            JSONArray listNeedGetInfo = new JSONArray();

            JSONObject ob;

            for (int i = 0; i < array.length(); i++)
            {
                ob = array.getJSONObject(i);
                long userId = ob.optLong("userId");

                // The current user and cached contacts are skipped. A repeated unknown author is
                // added once per post.
                if (userId != Common.userId && ContactManager.getInstance().getContact(userId) == null)
                {
                    listNeedGetInfo.put(userId);
                }
            }

            if (listNeedGetInfo.length() > 0)
            {
                WaitForGetUserInfo.put(packet, WaitForGetUserInfo.genQueueIndex(), listNeedGetInfo);
                return;
            }
            else
            {
                ArrayList<Post> posts = new ArrayList<>();
                for (int i = 0; i < array.length(); i++)
                {
                    ob = array.getJSONObject(i);
                    long postId = ob.optLong("postId");
                    Post post = PostManager.getInstance().getPost(postId);
                    // displayInMain only ever moves from 0 to 1. A new post gets 0 for a profile
                    // list and 1 for the feed, a cached post with 0 is checked again, and a cached
                    // post with 1 keeps it. Example: a post first seen in profile 42 gets 0, a
                    // later feed packet sets it to 1, and a later profile packet leaves it at 1.
                    if(post == null){
                        post = new Post();
                        post.setDisplayInMain(profileId > 0 ? 0 : 1);
                    }else{
                        if(post.getDisplayInMain() == 0){
                            post.setDisplayInMain(profileId > 0 ? 0 : 1);
                        }
                    }
                    post.setPostId(postId);
                    post.setTmpId(ob.optLong("tmpId"));
                    post.setText(ob.optString("text"));
                    post.setUserId(ob.optLong("userId"));
                    long created = ob.optLong("created");
                    String datetime = DateTimeUtils.getStringDateTime(created);
                    String shortDate = DateTimeUtils.getConversationShortDate(datetime, Common.context);

                    post.setCreate(created);
                    post.setDatetime(datetime);
                    post.setShortDate(shortDate);

                    post.setLat(ob.optDouble("lat"));
                    post.setLng(ob.optDouble("lng"));
                    post.setNumComment(ob.optInt("numComment"));
                    post.setScore(ob.optInt("score"));
                    post.setSet(ob.optInt("set"));
                    post.setUrl(ob.optString("url"));
                    post.setWidth(ob.optInt("width"));
                    post.setHeight(ob.optInt("height"));
                    post.setType(ob.optInt("type"));
                    post.setTeamId(ob.optInt("teamId"));
                    // Called only after every field, lat and lng included, has been set from this
                    // entry.
                    post.calcDistanceToMe();

                    PostManager.getInstance().addPost(post);

                    posts.add(post);
                }

                // Listeners get only the posts built from this packet, in list order.
                NotifySerivce.notifyGetListPost(posts);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
