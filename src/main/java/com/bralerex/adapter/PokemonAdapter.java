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
import com.bralerex.model.Pokemon;

import java.util.List;

/**
 * Adapter for the pokemon grid. Every cell shows the pokemon's image and name.
 */
public class PokemonAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater mInflater;
    private List<Pokemon> pokemons;

    public PokemonAdapter(Context context, List<Pokemon> pokemons) {
        mInflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.pokemons = pokemons;
    }

    public int getCount() {
        return pokemons.size();
    }

    public Object getItem(int position) {
        return pokemons.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;

        final Pokemon pokemon = pokemons.get(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.cell_pokemon, null);
            holder = new ViewHolder();
            holder.imPhoto = convertView.findViewById(R.id.im_photo);
            holder.tvName = convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Utils.loadPhoto(context, pokemon.getUrl(), holder.imPhoto);
        holder.tvName.setText(pokemon.getName());

        return convertView;
    }

    private class ViewHolder {
        ImageView imPhoto;
        TextView tvName;
    }
}
