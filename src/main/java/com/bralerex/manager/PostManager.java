/*
 * Caches posts in a singleton with two concurrent maps, confirmed posts keyed by postId and
 * pending ones keyed by tmpId. transformPostFromTmp moves a post from pending to confirmed. The
 * list methods filter confirmed posts by the main-feed flag or by owner and return them through
 * Utils.sortPost.
 */
package com.bralerex.manager;

import com.bralerex.common.Utils;
import com.bralerex.model.Post;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PostManager {
    private ConcurrentHashMap<Long, Post> posts = new ConcurrentHashMap<>();
    /**
     * Pending posts keyed by temporary id, kept apart from the postId-keyed map.
     */
    private ConcurrentHashMap<Long, Post> tmpPosts = new ConcurrentHashMap<>();

    public static PostManager getInstance() {
        return PostManagerHolder.INSTANCE;
    }

    public Post getPost(long postId) {
        return posts.get(postId);
    }

    public void addPost(Post post) {
        posts.put(post.getPostId(), post);
    }

    public Post getTmpPost(long tmpId) {
        return tmpPosts.get(tmpId);
    }

    public void addTmpPost(Post post) {
        tmpPosts.put(post.getTmpId(), post);
    }

    /**
     * Removal uses tmpId and insertion postId, so the post must carry both when moved.
     */
    public void transformPostFromTmp(Post post) {
        tmpPosts.remove(post.getTmpId());
        addPost(post);
    }

    /**
     * Unlike the other lists this copies every pending post with no filter before sorting.
     */
    public List<Post> getListTmpPost() {
        List<Post> lstPosts = new ArrayList<>(tmpPosts.values());
        return Utils.sortPost(lstPosts);
    }

    /**
     * Only posts whose displayInMain equals exactly 1 are returned; any other value is excluded.
     */
    public List<Post> getListInMain() {
        List<Post> results = new ArrayList<>();
        for (Map.Entry<Long, Post> entry : posts.entrySet()) {
            Post post = entry.getValue();
            if (post.getDisplayInMain() == 1) {
                results.add(post);
            }
        }
        return Utils.sortPost(results);
    }

    public List<Post> getListInProfile(long userId) {
        List<Post> results = new ArrayList<>();
        for (Map.Entry<Long, Post> entry : posts.entrySet()) {
            Post post = entry.getValue();
            if (post.getUserId() == userId) {
                results.add(post);
            }
        }
        return Utils.sortPost(results);
    }

    /**
     * Drops only posts flagged for the main feed, leaving pending posts and other confirmed posts
     * in place; removing during iteration is allowed by ConcurrentHashMap.
     */
    public void clearAllMain() {
        for (Map.Entry<Long, Post> entry : posts.entrySet()) {
            Post post = entry.getValue();
            if (post.getDisplayInMain() == 1) {
                posts.remove(post.getPostId());
            }
        }
    }

    /**
     * Unlike clearAllMain, this empties the pending map as well.
     */
    public void clearAll() {
        posts.clear();
        tmpPosts.clear();
    }

    private static class PostManagerHolder {
        private static final PostManager INSTANCE = new PostManager();
    }
}
