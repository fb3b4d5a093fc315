/*
 * Confirms a comment the user sent. When r is 0, the temporary comment matching tmpId receives its
 * server id, creation time and dates. It is then passed to transformCommentFromTmp and reported to
 * listeners.
 */
package com.bralerex.network.worker;

import com.bralerex.common.Common;
import com.bralerex.common.DateTimeUtils;
import com.bralerex.common.NotifySerivce;
import com.bralerex.common.Utils;
import com.bralerex.manager.CommentManager;
import com.bralerex.model.Comment;
import com.bralerex.network.Packet;

public class PokemonNewComment extends ProcessorBase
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
                long commentId = packet.getFieldLong("commentId");
                long created = packet.getFieldLong("created");

                Comment comment = CommentManager.getInstance().getTmpComment(tmpId);
                // A reply whose tmpId matches no temporary comment is ignored, with no log entry.
                if(comment != null){
                    comment.setCommentId(commentId);
                    comment.setCreate(created);
                    String datetime = DateTimeUtils.getStringDateTime(created);
                    comment.setDatetime(datetime);
                    comment.setShortDate(DateTimeUtils.getConversationShortDate(datetime, Common.context));

                    // Called after the id and dates are set, so the comment passed on carries the
                    // server values.
                    CommentManager.getInstance().transformCommentFromTmp(comment);

                    NotifySerivce.updateComment(comment);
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
