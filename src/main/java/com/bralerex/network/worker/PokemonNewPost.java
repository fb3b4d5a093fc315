/*
 * Confirms a post the user sent. When r is 0, the temporary post matching tmpId receives its
 * server id, creation time and dates. It is then passed to transformPostFromTmp and reported to
 * listeners. Any other r only writes a log line.
 */
package com.bralerex.network.worker;

import com.bralerex.common.Common;
import com.bralerex.common.DateTimeUtils;
import com.bralerex.common.NotifySerivce;
import com.bralerex.common.Utils;
import com.bralerex.manager.PostManager;
import com.bralerex.model.Post;
import com.bralerex.network.Packet;

public class PokemonNewPost extends ProcessorBase
{
    @Override
    public void process(Packet packet)
    {
        packet.decodeJson();
        try
        {
            int r = packet.getFieldInt("r");

            if (r == 0)
            {
                long tmpId = packet.getFieldLong("tmpId");
                long postId = packet.getFieldLong("postId");
                long created = packet.getFieldLong("created");

                Post post = PostManager.getInstance().getTmpPost(tmpId);
                // A reply whose tmpId matches no temporary post is ignored, with no log entry.
                if(post != null){
                    post.setPostId(postId);
                    post.setCreate(created);
                    String datetime = DateTimeUtils.getStringDateTime(created);
                    post.setDatetime(datetime);
                    post.setShortDate(DateTimeUtils.getConversationShortDate(datetime, Common.context));

                    // Called after the id and dates are set, so the post passed on carries the
                    // server values.
                    PostManager.getInstance().transformPostFromTmp(post);

                    NotifySerivce.updatePost(post);
                }
            }
            else
            {
                Utils.log("new post khong thanh cong");
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
