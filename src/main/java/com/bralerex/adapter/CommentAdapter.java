/*
 * Binds a list of Comment objects to rows inflated from one comment layout for a ListView, reusing
 * each row's child views through a holder kept in the view tag. Each bind chooses text or photo
 * content, fills the sender's name and avatar from ContactManager, and sets the time and a fade
 * overlay. The caller owns the list: setComments swaps it and redraws. setDisplayLoadMoreComment
 * decides whether the first row also carries a load-more control, which sends a list request
 * through SendPacketUtils.
 */
package com.bralerex.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.SendPacketUtils;
import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Comment;
import com.bralerex.model.Contact;

import java.util.List;

public class CommentAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater mInflater;
    private List<Comment> comments;

    /**
     * When true, row 0 shows the load-more block. It is read on each bind, so a change appears
     * only the next time the list redraws.
     */
    private boolean isDisplayLoadMoreComment = false;

    public boolean isDisplayLoadMoreComment() {
        return isDisplayLoadMoreComment;
    }

    public void setDisplayLoadMoreComment(boolean displayLoadMoreComment) {
        isDisplayLoadMoreComment = displayLoadMoreComment;
    }

    public CommentAdapter(Context context, List<Comment> comments) {
        mInflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.comments = comments;
    }

    public int getCount() {
        return comments.size();
    }

    public Object getItem(int position) {
        return comments.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public Comment getComment(int position) {
        return  comments.get(position);
    }

    /**
     * Declares seven view types, but the item type is left to BaseAdapter's default of 0 for every
     * row, so all rows share one recycle pool.
     */
    public int getViewTypeCount() {
        return 7;
    }

    /**
     * Replaces the list reference without copying it and redraws, so later changes to the passed
     * list show on the next redraw.
     */
    public void setComments(List<Comment> comments){
        this.comments = comments;
        notifyDataSetChanged();
    }

    /**
     * Rows are recycled, so each optional block below gets its visibility set on every bind and
     * nothing carries over from the comment the row showed before.
     */
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;

        final Comment comment = comments.get(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_comment, null);
            holder = new ViewHolder();
            holder.imAvatar = convertView.findViewById(R.id.im_avatar);
            holder.tvText = convertView.findViewById(R.id.tv_text);
            holder.tvTime = convertView.findViewById(R.id.tv_time);
            holder.vFade = convertView.findViewById(R.id.v_fade);
            holder.vLoadMoreComment = convertView.findViewById(R.id.v_load_more_comment);
            holder.prLoadMoreComment = convertView.findViewById(R.id.pr_load_more_comment);
            holder.btnLoadMoreComment = convertView.findViewById(R.id.btn_load_more_comment);
            holder.vDilivery = convertView.findViewById(R.id.v_dilivery);
            holder.vPhoto = convertView.findViewById(R.id.v_photo);
            holder.imPhoto = convertView.findViewById(R.id.im_photo);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only row 0 gets the block. The button and spinner are reset here because a reused row
        // may still show the spinner from an earlier tap.
        if(isDisplayLoadMoreComment && position == 0){
            holder.vLoadMoreComment.setVisibility(View.VISIBLE);
            holder.prLoadMoreComment.setVisibility(View.GONE);
            holder.btnLoadMoreComment.setVisibility(View.VISIBLE);

            final ViewHolder finalHolder = holder;
            // A new listener is set on each bind so that it captures this row's holder.
            holder.btnLoadMoreComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With fewer than two comments the tap does nothing. Otherwise the button is
                    // swapped for the spinner and the request uses the comment at index 1: its
                    // post id, passed twice, and its creation time.
                    if(comments.size() > 1) {
                        finalHolder.btnLoadMoreComment.setVisibility(View.GONE);
                        finalHolder.prLoadMoreComment.setVisibility(View.VISIBLE);

                        Comment comment = comments.get(1);
                        SendPacketUtils.pokemonListComment(comment.getPostId(), comment.getPostId(), comment.getCreate());
                    }
                }
            });
        }else {
            holder.vLoadMoreComment.setVisibility(View.GONE);
        }

        if (comment.getType() == Constant.comment_type_text) {
            holder.vPhoto.setVisibility(View.GONE);
            // For text comments the v_dilivery view is shown only on row 0.
            if(position == 0){
                holder.vDilivery.setVisibility(View.VISIBLE);
            }else {
                holder.vDilivery.setVisibility(View.GONE);
            }
        }else {
            holder.vDilivery.setVisibility(View.GONE);

            holder.vPhoto.setVisibility(View.VISIBLE);
            // The photo is stretched to the screen width and keeps the comment's aspect ratio in
            // integer math. On a 1080-pixel-wide screen, a 400x300 photo gets 1080 * 300 / 400 =
            // 810 pixels of height.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imPhoto.getLayoutParams();
            params.width = Common.screenSize.x;
            params.height = Common.screenSize.x * comment.getHeight() / comment.getWidth();
            holder.imPhoto.setLayoutParams(params);

            // A non-empty URL takes precedence; a null or empty one falls back to the local path.
            if(comment.getUrl() != null && comment.getUrl().length() != 0){
                Utils.loadPhoto(context, comment.getUrl(), holder.imPhoto);
            }else {
                Utils.loadPhoto(context, comment.getPath(), holder.imPhoto);
            }
        }



        // The sender's name and avatar are shown only when the sender is known to ContactManager;
        // otherwise the row shows the text alone and the default avatar.
        Contact contact = ContactManager.getInstance().getContact(comment.getUserId());
        if (contact != null) {
            Utils.loadAvatarContact(context, contact.getUrlAvatar(), holder.imAvatar, Utils.genAvatarDefaultId(contact.getUserId() + comment.getPostId()));
            holder.tvText.setText(comment.getText());

            String s = contact.getName() + "\t\t" + comment.getText();
            SpannableString spanText = new SpannableString(s);
            // The bold span covers only the name, the range [0, name length). For a name of
            // "Ash", characters 0 to 3 are bold and the two tabs and the text are not.
            spanText.setSpan(new StyleSpan(Typeface.BOLD), 0, contact.getName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.tvText.setText(spanText);

        } else {
            Utils.loadAvatarContact(context, null, holder.imAvatar, Utils.genAvatarDefaultId(comment.getUserId() + comment.getPostId()));
            holder.tvText.setText(comment.getText());
        }

        holder.tvTime.setText(comment.getShortDate());

        // A comment id of 0 or less keeps the v_fade overlay visible; any positive id hides it.
        if (comment.getCommentId() > 0) {
            holder.vFade.setVisibility(View.GONE);
        } else {
            holder.vFade.setVisibility(View.VISIBLE);
        }

        holder.imAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long uid = comment.getUserId();

                // Tapping the avatar opens the sender's info unless the sender's id equals
                // Common.userId.
                if(uid != Common.userId) Utils.viewInfo(context, uid);
            }
        });

        return convertView;
    }

    /**
     * Caches the row's child views so that reuse skips the findViewById lookups.
     */
    private class ViewHolder {
        ImageView imAvatar;
        ImageView imPhoto;
        TextView tvText;
        TextView tvTime;
        View vFade;
        View vLoadMoreComment;
        View prLoadMoreComment;
        View btnLoadMoreComment;
        View vDilivery;
        View vPhoto;
    }
}
