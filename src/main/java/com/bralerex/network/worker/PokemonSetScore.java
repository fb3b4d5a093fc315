/*
 * Applies a confirmed vote result to a cached post. When r is 0, the post's score and set value
 * are replaced with the server's and listeners are told. Any other r only writes a log line.
 */
package com.bralerex.network.worker;

import com.bralerex.common.NotifySerivce;
import com.bralerex.common.Utils;
import com.bralerex.manager.PostManager;
import com.bralerex.model.Post;
import com.bralerex.network.Packet;

public class PokemonSetScore extends ProcessorBase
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
                int set = packet.getFieldInt("set");
                long postId = packet.getFieldLong("postId");
                int score = packet.getFieldInt("score");

                Post post = PostManager.getInstance().getPost(postId);
                // Posts not held by PostManager are skipped, so no post is created from this
                // result.
                if(post != null){
                    post.setScore(score);
                    post.setSet(set);

                    NotifySerivce.updatePost(post);
                }
            }
            else
            {
                Utils.log("set score khong thanh cong");
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
