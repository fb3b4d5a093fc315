/*
 * Caches comments in a process-wide singleton using two concurrent maps, confirmed comments keyed
 * by commentId and pending ones keyed by tmpId. A pending comment is added with addTmpComment and
 * later moved across with transformCommentFromTmp. The two list methods scan one map for a post id
 * and return the matches sorted by Utils.sortComment.
 */
package com.bralerex.manager;

import com.bralerex.common.Utils;
import com.bralerex.model.Comment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommentManager {
    private ConcurrentHashMap<Long, Comment> comments = new ConcurrentHashMap<>();

    /**
     * Pending comments keyed by their temporary id, separate from the commentId-keyed map above.
     */
    private ConcurrentHashMap<Long, Comment> tmpComments = new ConcurrentHashMap<>();

    public static CommentManager getInstance() {
        return CommentManagerHolder.INSTANCE;
    }

    public Comment getComment(long commentId) {
        return comments.get(commentId);
    }

    public void addComment(Comment comment) {
        comments.put(comment.getCommentId(), comment);
    }

    public Comment getTmpComment(long tmpId) {
        return tmpComments.get(tmpId);
    }

    public void addTmpComment(Comment comment) {
        tmpComments.put(comment.getTmpId(), comment);
    }

    /**
     * Removal uses the comment's tmpId and insertion its commentId, so the same object must carry
     * both ids when this is called.
     */
    public void transformCommentFromTmp(Comment comment) {
        tmpComments.remove(comment.getTmpId());
        addComment(comment);
    }

    /**
     * Each call scans every pending entry, so the cost grows with the total count rather than with
     * the comments on one post.
     */
    public List<Comment> getListTmpComment(long postId) {
        List<Comment> lstComments = new ArrayList<>();
        for (Map.Entry<Long, Comment> entry : tmpComments.entrySet()) {
            Comment comment = entry.getValue();
            if (comment.getPostId() == postId) {
                lstComments.add(comment);
            }
        }
        return Utils.sortComment(lstComments);
    }

    public List<Comment> getListComment(long postId) {
        List<Comment> lstComments = new ArrayList<>();
        for (Map.Entry<Long, Comment> entry : comments.entrySet()) {
            Comment comment = entry.getValue();
            if (comment.getPostId() == postId) {
                lstComments.add(comment);
            }
        }
        return Utils.sortComment(lstComments);
    }

    /**
     * Only confirmed comments are cleared; entries in tmpComments remain.
     */
    public void clearAll() {
        comments.clear();
    }

    private static class CommentManagerHolder {
        private static final CommentManager INSTANCE = new CommentManager();
    }
}
