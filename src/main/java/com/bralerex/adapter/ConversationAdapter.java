/*
 * Binds Conversation objects to rows inflated from a single conversation layout, caching child
 * views in a holder kept in the row tag. Each conversation's type is reported as its view type, so
 * the list recycles rows only between conversations of the same type. A type-0 conversation takes
 * its name and avatar from ContactManager by conId. Every row then shows the last text and time,
 * plus either a status icon for outgoing conversations or an unread badge for incoming ones.
 */
package com.bralerex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Contact;
import com.bralerex.model.Conversation;

import java.util.List;

public class ConversationAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater mInflater;
    private List<Conversation> conversations;

    public ConversationAdapter(Context context, List<Conversation> conversations) {
        mInflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.conversations = conversations;
    }

    public int getCount() {
        return conversations.size();
    }

    public Object getItem(int position) {
        return conversations.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public Conversation getConversation(int position) {
        return  conversations.get(position);
    }

    public int getViewTypeCount() {
        return 7;
    }

    /**
     * Type values must lie in 0 to 6 to fit the seven types declared above, because the list
     * indexes its recycle pools by them.
     */
    @Override
    public int getItemViewType(int position) {
        return  conversations.get(position).getType();
    }

    /**
     * Swaps the list reference without copying it and redraws.
     */
    public void setConversations(List<Conversation> conversations){
        this.conversations = conversations;
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ConversationHolder holder;

        final Conversation conversation = conversations.get(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_conversation, null);
            holder = new ConversationHolder();
            holder.imAvatar = convertView.findViewById(R.id.im_avatar);
            holder.tvName = convertView.findViewById(R.id.tv_name);
            holder.tvText = convertView.findViewById(R.id.tv_text);
            holder.tvTime = convertView.findViewById(R.id.tv_time);
            holder.imStatus = convertView.findViewById(R.id.im_status);
            holder.tvNotify = convertView.findViewById(R.id.tv_notify);
            convertView.setTag(holder);
        } else {
            holder = (ConversationHolder) convertView.getTag();
        }

        // Name and avatar are filled only for type 0; rows of other types get neither here.
        if(conversation.getType() == 0){
            Contact contact = ContactManager.getInstance().getContact(conversation.getConId());
            if(contact != null) {
                holder.tvName.setText(contact.getName());
                Utils.loadAvatarContact(context, contact.getUrlAvatar(), holder.imAvatar, Utils.genAvatarDefaultId(contact.getUserId()));
            } else {
                // A contact not known yet: no name and the default avatar, not the recycled row's.
                holder.tvName.setText("");
                Utils.loadAvatarContact(context, null, holder.imAvatar, Utils.genAvatarDefaultId(conversation.getConId()));
            }
        }

        holder.tvText.setText(conversation.getText());
        holder.tvTime.setText(conversation.getShortDate());


        // Outgoing conversations show the status icon and hide the badge; incoming ones do the
        // reverse.
        if(!conversation.isReceiver()) {
            holder.imStatus.setVisibility(View.VISIBLE);
            holder.tvNotify.setVisibility(View.GONE);

            // Statuses 0 and 4 share the sending icon, 1 and 2 each have their own icon, and any
            // other value sets no image here.
            switch (conversation.getStatus()) {
                case 0:
                case 4:
                    holder.imStatus.setImageResource(R.drawable.ic_sending);
                    break;
                case 1:
                    holder.imStatus.setImageResource(R.drawable.ic_send);
                    break;
                case 2:
                    holder.imStatus.setImageResource(R.drawable.ic_dilivery);
                    break;
            }
        }else {
            holder.imStatus.setVisibility(View.GONE);
            // The badge shows only a positive unread count, as decimal text, so 3 unread gives
            // "3"; zero or less hides it.
            if(conversation.getUnread() > 0) {
                holder.tvNotify.setVisibility(View.VISIBLE);
                holder.tvNotify.setText("" + conversation.getUnread());
            }else {
                holder.tvNotify.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Caches the row's child views for reuse.
     */
    private class ConversationHolder {
        ImageView imAvatar;
        ImageView imStatus;
        TextView tvName;
        TextView tvText;
        TextView tvTime;
        TextView tvNotify;
    }
}
