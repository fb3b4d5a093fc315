/*
 * Shows the active sessions, one row per device, with a device and platform line and a last-active
 * time. Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.bralerex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bralerex.common.DateTimeUtils;
import com.bralerex.go.chat.R;
import com.bralerex.model.SessionActive;

import java.util.List;

public class SessionAdapter extends BaseAdapter {

    private List<SessionActive> sessions;
    private LayoutInflater mInflater;
    private Context context;

    /**
     * Stores the caller's list itself, so later changes to that list appear once the list view
     * redraws.
     */
    public SessionAdapter(final Context context, final List<SessionActive> sessions) {
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.sessions = sessions;
    }

    @Override
    public int getCount() {
        return sessions.size();
    }

    @Override
    public Object getItem(int position) {

        return sessions.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so an id does not follow its session when the list
        // changes.
        return position;
    }

    public SessionActive getSession(int i) {
        return sessions.get(i);
    }

    private class ViewHolder {
        TextView tvInfo;
        TextView tvLastActive;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        SessionActive session = sessions.get(position);
        // Inflates a row and builds its holder only when no recycled row is given. A recycled row
        // gets both of its texts overwritten below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_session, null);
            holder = new ViewHolder();
            holder.tvInfo = convertView.findViewById(R.id.tv_info);
            holder.tvLastActive = convertView.findViewById(R.id.tv_last_online);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String typeName = context.getString(R.string.ios);
        // platform type 2 is Android, anything else is shown as iOS
        if (session.getPlatformType() == 2) {
            typeName = context.getString(R.string.android);
        }
        // For example, device name D with platform type 2 and version 13 shows as "D - " followed
        // by the android string and " 13".
        typeName += " " + session.getPlatformVersion();
        holder.tvInfo.setText(session.getDeviceName() + " - " + typeName);
        holder.tvLastActive.setText(DateTimeUtils.getTimeString(session.getLastActive(), context));
        return convertView;
    }

}
