/*
 * Binds Country objects to rows that show a flag, a name and a dial code, and colors one chosen
 * row with the app colors. The chosen index is given at construction and changed through
 * setSelection, which redraws the list. The flag image comes from the app's assets through
 * Universal Image Loader.
 */
package com.bralerex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.bralerex.go.chat.R;
import com.bralerex.model.Country;

import java.util.List;

public class CountryAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater mInflater;
    private List<Country> countries;

    /**
     * Index of the highlighted row. A value outside the list, such as -1, highlights no row.
     */
    private int selection = 0;

    public CountryAdapter(Context context, List<Country> countries, int selection) {
        mInflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.countries = countries;
        this.selection = selection;
    }

    public void setSelection(int selection){
        this.selection = selection;
        notifyDataSetChanged();
    }

    public int getCount() {
        return countries.size();
    }

    public Object getItem(int position) {
        return countries.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public Country getCountry(int position) {
        return  countries.get(position);
    }

    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;

        final Country country = countries.get(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_country, null);
            holder = new ViewHolder();
            holder.imFlag = convertView.findViewById(R.id.im_flag);
            holder.tvName = convertView.findViewById(R.id.tv_name);
            holder.tvDialCode = convertView.findViewById(R.id.tv_dial_code);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both color sets are applied on every bind, so a reused row never keeps the highlight of
        // another position.
        if(selection == position){
            holder.tvName.setTextColor(context.getResources().getColor(R.color.app_color));
            holder.tvDialCode.setTextColor(context.getResources().getColor(R.color.app_color_light));
        }else {
            holder.tvName.setTextColor(context.getResources().getColor(R.color.text_normal));
            holder.tvDialCode.setTextColor(context.getResources().getColor(R.color.text_help));
        }

        String code = country.getCode();
        if(code != null) {

            ImageLoader.getInstance().displayImage("assets://flags/" + code.toLowerCase() + ".png",
                    holder.imFlag);
        }

        String name = country.getName();
        if(name != null) {
            holder.tvName.setText(name);
        }

        String dial = country.getDialCode();
        if(dial != null) {
            holder.tvDialCode.setText(dial);
        }

        return convertView;
    }

    /**
     * Caches the flag and the two text views for reuse.
     */
    private class ViewHolder {
        ImageView imFlag;
        TextView tvName;
        TextView tvDialCode;
    }
}
