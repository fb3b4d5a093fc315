/*
 * Binds chat Message objects to rows built by one holder class per message kind, sent or received,
 * for text, sticker, photo, location and file messages. getView picks the holder class from the
 * message type, then either creates it for a fresh row or takes it from the reused row's tag, and
 * hands it the message. Where the holder exposes an avatar or name view, the sender is looked up
 * in ContactManager to fill those views and to open the sender's info on tap.
 */
package com.bralerex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bralerex.common.Constant;
import com.bralerex.common.Utils;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Contact;
import com.bralerex.model.Message;
import com.bralerex.view.holder.BaseHolder;
import com.bralerex.view.holder.FileSendHolder;
import com.bralerex.view.holder.FileToHolder;
import com.bralerex.view.holder.LocationSendHolder;
import com.bralerex.view.holder.LocationToHolder;
import com.bralerex.view.holder.MessageTextSendHolder;
import com.bralerex.view.holder.MessageTextToHolder;
import com.bralerex.view.holder.PhotoSendHolder;
import com.bralerex.view.holder.PhotoToHolder;
import com.bralerex.view.holder.StickerSendHolder;
import com.bralerex.view.holder.StickerToHolder;

import java.util.List;

public class MessageAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater mInflater;
    private List<Message> messages;

    public MessageAdapter(Context context, List<Message> messages) {
        mInflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.messages = messages;
    }

    public int getCount() {
        return messages.size();
    }

    public Object getItem(int position) {
        return messages.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public Message getMessage(int position) {
        return  messages.get(position);
    }

    /**
     * Twenty view types are declared, and each message type is used directly as its view type, so
     * every type value must lie in 0 to 19.
     */
    public int getViewTypeCount() {
        return 20;
    }

    /**
     * The type decides the recycle pool, so the list only passes back a row from a message of the
     * same type. This is what lets getView cast that row's tag to the matching holder class.
     */
    @Override
    public int getItemViewType(int position) {
        return  messages.get(position).getMsgType();
    }

    /**
     * Swaps the list reference without copying it and redraws.
     */
    public void setMessages(List<Message> messages){
        this.messages = messages;
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup viewGroup) {
        BaseHolder holder = null;

        final Message message = messages.get(position);

        // Ten message types map to ten holder classes. A new holder is given the context and the
        // inflater, and the reuse branch expects the row's tag to be a holder of the same class.
        switch (message.getMsgType()){
            case Constant.type_msg_text_sent:
                if(convertView == null){
                    holder = new MessageTextSendHolder(context, mInflater);
                }else {
                    holder = (MessageTextSendHolder) convertView.getTag();
                }
                break;
            case Constant.type_msg_text_to:
                if(convertView == null){
                    holder = new MessageTextToHolder(context, mInflater);
                }else {
                    holder = (MessageTextToHolder) convertView.getTag();
                }
                break;
            case Constant.type_msg_sticker_sent:
                if(convertView == null){
                    holder = new StickerSendHolder(context, mInflater);
                }else {
                    holder = (StickerSendHolder) convertView.getTag();
                }
                break;
            case Constant.type_msg_sticker_to:
                if(convertView == null){
                    holder = new StickerToHolder(context, mInflater);
                }else {
                    holder = (StickerToHolder) convertView.getTag();
                }
                break;
            case Constant.type_msg_photo_sent:
                if(convertView == null){
                    holder = new PhotoSendHolder(context, mInflater);
                }else {
                    holder = (PhotoSendHolder) convertView.getTag();
                }
                break;
            case Constant.type_msg_photo_to:
                if(convertView == null){
                    holder = new PhotoToHolder(context, mInflater);
                }else {
                    holder = (PhotoToHolder) convertView.getTag();
                }
                break;

            case Constant.type_msg_location_sent:
                if(convertView == null){
                    holder = new LocationSendHolder(context, mInflater);
                }else {
                    holder = (LocationSendHolder) convertView.getTag();
                }
                break;

            case Constant.type_msg_location_to:
                if(convertView == null){
                    holder = new LocationToHolder(context, mInflater);
                }else {
                    holder = (LocationToHolder) convertView.getTag();
                }
                break;

            case Constant.type_msg_file_sent:
                if(convertView == null){
                    holder = new FileSendHolder(context, mInflater);
                }else {
                    holder = (FileSendHolder) convertView.getTag();
                }
                break;

            case Constant.type_msg_file_to:
                if(convertView == null){
                    holder = new FileToHolder(context, mInflater);
                }else {
                    holder = (FileToHolder) convertView.getTag();
                }
                break;
        }

        // The message is bound first. The contact lookup below touches only the avatar and name
        // views the holder returns, and either one may be null for a holder without such a view.
        holder.setMessage(message, null);
        if (holder.getAvatar() != null || holder.getTvName() != null) {
            // The lookup is by sender id. A found contact fills the avatar, with a default seeded
            // by the contact's user id, and sets the name.
            final Contact contact = ContactManager.getInstance().getContact(message.getSenderId());
            if (contact != null) {
                if (holder.getAvatar() != null)
                    Utils.loadAvatarContact(context, contact.getUrlAvatar(), holder.getAvatar(), Utils.genAvatarDefaultId(contact.getUserId()));
                if (holder.getTvName() != null)
                    holder.getTvName().setText(contact.getName());
            } else {
                // A sender not known yet: no name and the default avatar, not the recycled row's.
                if (holder.getAvatar() != null)
                    Utils.loadAvatarContact(context, null, holder.getAvatar(), Utils.genAvatarDefaultId(message.getSenderId()));
                if (holder.getTvName() != null)
                    holder.getTvName().setText("");
            }

            // These listeners are set on each bind, replacing those from the row's previous
            // message, and they capture this bind's contact. A tap opens that contact's info, or
            // does nothing when the sender was unknown.
            if (holder.getAvatar() != null){
                holder.getAvatar().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (contact != null) {
                            Utils.viewInfo(context, contact.getUserId());
                        }
                    }
                });
            }

            // Tapping the name does the same as tapping the avatar.
            if (holder.getTvName() != null){
                holder.getTvName().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (contact != null) {
                            Utils.viewInfo(context, contact.getUserId());
                        }
                    }
                });
            }
        }

        // The holder's own root view is returned, so a fresh row's view comes from the holder, not
        // from convertView.
        return holder.getView();
    }


}
