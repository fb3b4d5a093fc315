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
import com.bralerex.model.Contact;

import java.util.List;

/**
 * Adapter for the contact lists. Every row shows avatar, name and mind.
 */
public class ContactAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater mInflater;
    private List<Contact> contacts;

    public ContactAdapter(Context context, List<Contact> contacts) {
        mInflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.contacts = contacts;
    }

    public int getCount() {
        return contacts.size();
    }

    public Object getItem(int position) {
        return contacts.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public Contact getContact(int position) {
        return contacts.get(position);
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;

        final Contact contact = contacts.get(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_contact, null);
            holder = new ViewHolder();
            holder.imAvatar = convertView.findViewById(R.id.im_avatar);
            holder.tvName = convertView.findViewById(R.id.tv_name);
            holder.tvMind = convertView.findViewById(R.id.tv_mind);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Utils.loadAvatarContact(context, contact.getUrlAvatar(), holder.imAvatar, Utils.genAvatarDefaultId(contact.getUserId()));
        holder.tvName.setText(contact.getName());
        holder.tvMind.setText(contact.getMind());

        return convertView;
    }

    private class ViewHolder {
        ImageView imAvatar;
        TextView tvName;
        TextView tvMind;
    }
}
