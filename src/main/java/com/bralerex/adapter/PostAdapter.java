/*
 * Binds a list of posts to feed rows and reuses each row's inflated views through a holder kept in
 * the row's tag. getView fills in the author, text, time, score and comment count. It then
 * switches the body by post type between text, photo and ad banner, and sets the vote icons from
 * the post's own vote value. Click handlers are rebuilt on every bind: a photo tap opens a viewer,
 * a vote tap sends a score packet, an author tap opens a profile and a body tap opens the comment
 * list. setPosts swaps the whole list and redraws.
 */
package com.bralerex.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bralerex.activity.PokemonListCommentActivity;
import com.bralerex.activity.ViewPhotoActivity;
import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.SendPacketUtils;
import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Contact;
import com.bralerex.model.Post;

import java.util.List;

public class PostAdapter extends BaseAdapter {

    /**
     * Holds the caller's list reference itself. getCount, getView and the body click all read it,
     * and setPosts replaces it.
     */
    private List<Post> posts;
    private LayoutInflater mInflater;
    private Context context;

    public PostAdapter(Context context, List<Post> posts) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.posts = posts;
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Object getItem(int position) {
        return posts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay with a post when the list is reordered
        // or replaced.
        return position;
    }

    public Post getPost(int position) {
        return posts.get(position);
    }

    /**
     * Caches the row's child views after the first findViewById pass, so a recycled row skips the
     * lookups.
     */
    private class PostHolder {
        ImageView imAvatar;
        TextView tvName;
        TextView tvText;
        TextView tvTime;
        View vFade;
        TextView tvScore;
        ImageView btnUpScore;
        ImageView btnDownScore;
        TextView tvNumComment;
        View vPhoto;
        ImageView imPhoto;
        ImageView imTeam;
        View vContent;
        View vBanner;
        AdView adView;
    }

    @Override
    public int getViewTypeCount() {
        return 7;
    }

    /**
     * notifyDataSetChanged makes the list call getView again for the visible rows, which then read
     * the new list.
     */
    public void setPosts(List<Post> posts) {
        this.posts = posts;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        PostHolder holder;
        final Post post = posts.get(position);
        // A null convertView means no recycled row is free, so a row is inflated and its holder is
        // built once; otherwise the holder comes back from the tag. A recycled row keeps whatever
        // the last post set, so every branch below sets visibility, text and icons explicitly.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_post, null);
            holder = new PostHolder();
            holder.imAvatar = convertView.findViewById(R.id.im_avatar);
            holder.tvName = convertView.findViewById(R.id.tv_name);
            holder.tvText = convertView.findViewById(R.id.tv_text);
            holder.tvTime = convertView.findViewById(R.id.tv_time);
            holder.vFade = convertView.findViewById(R.id.v_fade);
            holder.tvScore = convertView.findViewById(R.id.tv_score);
            holder.btnUpScore = convertView.findViewById(R.id.btn_up_score);
            holder.btnDownScore = convertView.findViewById(R.id.btn_down_score);
            holder.tvNumComment = convertView.findViewById(R.id.tv_num_comment);
            holder.vPhoto = convertView.findViewById(R.id.v_photo);
            holder.imPhoto = convertView.findViewById(R.id.im_photo);
            holder.imTeam = convertView.findViewById(R.id.im_team);
            holder.vContent = convertView.findViewById(R.id.v_content);
            holder.vBanner = convertView.findViewById(R.id.ad_banner);
            holder.adView = convertView.findViewById(R.id.ad_banner);
            convertView.setTag(holder);
        } else {
            holder = (PostHolder) convertView.getTag();
        }

        Contact contact = ContactManager.getInstance().getContact(post.getUserId());
        if (contact != null) {
            holder.tvName.setText(contact.getName());
            // The default avatar is chosen from the sum of user id and post id. For example, user
            // 7 and post 3 give 10, so one author's posts can get different default avatars.
            Utils.loadAvatarContact(context, contact.getUrlAvatar(), holder.imAvatar, Utils.genAvatarDefaultId(contact.getUserId() + post.getPostId()));
        } else {
            // An author not known yet: no name and the default avatar, not the recycled row's.
            holder.tvName.setText("");
            Utils.loadAvatarContact(context, null, holder.imAvatar, Utils.genAvatarDefaultId(post.getUserId() + post.getPostId()));
        }

        holder.tvText.setText(post.getText());
        holder.tvTime.setText(post.getShortDate());

        // A post id of zero or below shows the fade overlay, unless the row is a banner. Id 0 is
        // also the case that loads the photo from the local path and that ignores taps on the
        // body.
        if (post.getPostId() <= 0 && post.getType() != Constant.post_type_banner) {
            holder.vFade.setVisibility(View.VISIBLE);
        } else {
            holder.vFade.setVisibility(View.GONE);
        }

        // Type 0 is a text post, 2 a gym post drawn as one, 1 a text post with a photo, and 100 an
        // ad banner that hides the normal content.
        if (post.getType() == Constant.post_type_text || post.getType() == Constant.post_type_gym) {
            holder.vContent.setVisibility(View.VISIBLE);
            holder.vBanner.setVisibility(View.GONE);
            holder.vPhoto.setVisibility(View.GONE);
        } else if (post.getType() == Constant.post_type_photo) {
            holder.vContent.setVisibility(View.VISIBLE);
            holder.vBanner.setVisibility(View.GONE);
            holder.vPhoto.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imPhoto.getLayoutParams();
            // The longer side is set to the screen width and the other side is scaled to keep the
            // aspect ratio, multiplying before dividing so integer division keeps precision. On a
            // 1080-wide screen, a 2000x1000 photo gets 1080x540 and a 1000x2000 photo gets
            // 540x1080. A square photo falls to the else branch as 1080x1080.
            if (post.getWidth() > post.getHeight()) {
                params.width = Common.screenSize.x;
                params.height = post.getHeight() * Common.screenSize.x / post.getWidth();
            } else {
                params.height = Common.screenSize.x;
                params.width = post.getWidth() * Common.screenSize.x / post.getHeight();
            }

            // The params object was changed in place; setting it back makes the view lay out again
            // at the new size.
            holder.imPhoto.setLayoutParams(params);
            if (post.getPostId() == 0) {
                Utils.loadPhoto(context, post.getPath(), holder.imPhoto);
            } else {
                Utils.loadPhoto(context, post.getUrl(), holder.imPhoto);
            }

        } else if (post.getType() == Constant.post_type_banner) {
            holder.vContent.setVisibility(View.GONE);
            holder.vBanner.setVisibility(View.VISIBLE);
            // A new ad request is built and loaded every time a banner row is bound, including
            // when a recycled row is rebound to a banner.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B57D7819BA7CA7E4E28C644F6853CFA9")
                    .build();
            holder.adView.loadAd(adRequest);
        }

        // Concatenating with an empty string turns the number into text. TextView.setText with a
        // bare int would treat the number as a string resource id.
        holder.tvScore.setText("" + post.getScore());
        holder.tvNumComment.setText(context.getString(R.string.num_comments, post.getNumComment()));

        // The sign of getSet is this user's vote. A positive value shows the up icon with its _s
        // drawable, a negative value does the same for the down icon, and zero leaves both plain.
        if (post.getSet() > 0) {
            holder.btnUpScore.setImageResource(R.drawable.post_up_score_s);
            holder.btnDownScore.setImageResource(R.drawable.post_down_score);
        } else if (post.getSet() < 0) {
            holder.btnUpScore.setImageResource(R.drawable.post_up_score);
            holder.btnDownScore.setImageResource(R.drawable.post_down_score_s);
        } else {
            holder.btnUpScore.setImageResource(R.drawable.post_up_score);
            holder.btnDownScore.setImageResource(R.drawable.post_down_score);
        }

        // Listeners are replaced on each bind so they capture the post shown now, not the one the
        // recycled row showed before.
        holder.imPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ViewPhotoActivity.class);
                // Uses the uploaded URL and falls back to the local path when the URL is null or
                // empty.
                if (post.getUrl() == null || post.getUrl().length() == 0) {
                    intent.putExtra("path", post.getPath());
                } else {
                    intent.putExtra("path", post.getUrl());
                }
                context.startActivity(intent);
            }
        });

        holder.btnUpScore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Works as a toggle. With no vote or a down vote it sends 1; with an up vote
                // already set it sends 0 to clear it. Nothing here changes the post's set value,
                // so the icons change only when getView runs again with updated data.
                if (post.getSet() <= 0) {
                    SendPacketUtils.pokemonPostSetScore(post.getPostId(), 1);
                } else {
                    SendPacketUtils.pokemonPostSetScore(post.getPostId(), 0);
                }
            }
        });

        holder.btnDownScore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Mirrors the up button: it sends -1 unless a down vote is already set, in which
                // case it sends 0.
                if (post.getSet() >= 0) {
                    SendPacketUtils.pokemonPostSetScore(post.getPostId(), -1);
                } else {
                    SendPacketUtils.pokemonPostSetScore(post.getPostId(), 0);
                }
            }
        });

        holder.tvName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                long userId = post.getUserId();
                // A tap on the current user's own name or avatar does nothing.
                if (userId != Common.userId) {
                    Utils.viewInfo(context, userId);
                }
            }
        });

        holder.imAvatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                long userId = post.getUserId();
                if (userId != Common.userId) {
                    Utils.viewInfo(context, userId);
                }
            }
        });

        holder.vContent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    // Looks the post up again by position instead of using the captured one, so it
                    // reads the list as it is at tap time. A position past the end throws, and the
                    // exception is caught and printed, so the tap has no effect.
                    Post post = posts.get(position);
                    if (post.getPostId() == 0) return;
                    Intent intent = new Intent(context, PokemonListCommentActivity.class);
                    intent.putExtra("postId", post.getPostId());
                    context.startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        return convertView;
    }
}
