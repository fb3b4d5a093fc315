/*
 * Handles a list of comments for one post. The post carried in the packet is written into
 * PostManager first, and then the comments are stored in CommentManager. A first pass over the
 * list collects authors who are neither the current user nor cached contacts. If it finds any, the
 * packet goes to WaitForGetUserInfo and no comment is added. Otherwise a second pass builds one
 * Comment per entry, and a single updateComment notification follows the whole batch.
 */
package com.bralerex.network.worker;

import com.bralerex.common.Common;
import com.bralerex.common.DateTimeUtils;
import com.bralerex.common.NotifySerivce;
import com.bralerex.common.WaitForGetUserInfo;
import com.bralerex.manager.CommentManager;
import com.bralerex.manager.ContactManager;
import com.bralerex.manager.PostManager;
import com.bralerex.model.Comment;
import com.bralerex.model.Post;
import com.bralerex.network.Packet;

import org.json.JSONArray;
import org.json.JSONObject;

public class PokemonListComment extends ProcessorBase
{
    @Override
    public void process(Packet packet)
    {
        packet.decodeJson();
        try
        {
            JSONObject obPost = packet.getFieldJsonObject("post");

            // A post already cached is updated in place, so it keeps its displayInMain flag.
            Post post = PostManager.getInstance().getPost(obPost.optLong("postId"));
            if (post == null)
            {
                post = new Post();
            }
            // Fields missing from the post object fall back to org.json defaults: 0 for numbers,
            // an empty string for text and NaN for lat and lng.
            post.setPostId(obPost.optLong("postId"));
            post.setTmpId(obPost.optLong("tmpId"));
            post.setText(obPost.optString("text"));
            post.setUserId(obPost.optLong("userId"));
            long postCreated = obPost.optLong("created");
            // The created value becomes a datetime string, and that string, not the raw value, is
            // what the short date is built from.
            String postDatetime = DateTimeUtils.getStringDateTime(postCreated);
            String postShortDate = DateTimeUtils.getConversationShortDate(postDatetime, Common.context);

            post.setCreate(postCreated);
            post.setDatetime(postDatetime);
            post.setShortDate(postShortDate);

            post.setLat(obPost.optDouble("lat"));
            post.setLng(obPost.optDouble("lng"));
            post.setNumComment(obPost.optInt("numComment"));
            post.setScore(obPost.optInt("score"));
            post.setSet(obPost.optInt("set"));
            post.setUrl(obPost.optString("url"));
            post.setWidth(obPost.optInt("width"));
            post.setHeight(obPost.optInt("height"));
            post.setType(obPost.optInt("type"));
            post.setTeamId(obPost.optInt("teamId"));

            // The post is stored before the author check below, so it stays stored even when the
            // comments are handed off.
            PostManager.getInstance().addPost(post);

            JSONArray array = packet.getFieldJsonArray("list");

            JSONArray listNeedGetInfo = new JSONArray();

            JSONObject ob;

            for (int i = 0; i < array.length(); i++)
            {
                ob = array.getJSONObject(i);
                long userId = ob.optLong("userId");

                // Ids are not deduplicated, so three comments by the same unknown user put that id
                // in the list three times.
                if (userId != Common.userId && ContactManager.getInstance().getContact(userId) == null)
                {
                    listNeedGetInfo.put(userId);
                }
            }

            if (listNeedGetInfo.length() > 0)
            {
                // No comment from this packet has been stored at this point. The whole packet,
                // post object included, goes along with the missing ids.
                WaitForGetUserInfo.put(packet, WaitForGetUserInfo.genQueueIndex(), listNeedGetInfo);
                return;
            }
            else
            {
                for (int i = 0; i < array.length(); i++)
                {
                    ob = array.getJSONObject(i);

                    Comment comment = new Comment();
                    comment.setCommentId(ob.optLong("commentId"));
                    comment.setPostId(ob.optLong("postId"));
                    comment.setParentId(ob.optLong("parentId"));
                    comment.setTmpId(ob.optLong("tmpId"));
                    comment.setText(ob.optString("text"));
                    comment.setUserId(ob.optLong("userId"));
                    // Each comment gets its datetime and short date the same way as the post
                    // above, from its own created value.
                    long created = ob.optLong("created");
                    String datetime = DateTimeUtils.getStringDateTime(created);
                    String shortDate = DateTimeUtils.getConversationShortDate(datetime, Common.context);

                    comment.setCreate(created);
                    comment.setDatetime(datetime);
                    comment.setShortDate(shortDate);

                    comment.setLat(ob.optDouble("lat"));
                    comment.setLng(ob.optDouble("lng"));
                    comment.setTeamId(ob.optInt("teamId"));

                    // Each comment is added on its own. Listeners are told once, after the loop,
                    // rather than once per comment.
                    CommentManager.getInstance().addComment(comment);
                }
                NotifySerivce.updateComment();
            }
        }
        catch (Exception e)
        {
            // An exception part way through the second loop leaves the earlier comments stored,
            // and updateComment is not called.
            e.printStackTrace();
        }
    }
}
