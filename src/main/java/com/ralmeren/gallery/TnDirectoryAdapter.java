/*
 * Binds photo folders to grid cells. Each cell shows the folder name, its photo count, a
 * selected-count badge and a thumbnail of the folder's first photo. Cells are recycled through a
 * holder stored in the view's tag.
 */
package com.ralmeren.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerex.go.chat.R;
import com.selrador.gallery.TnDirectory;

import java.util.ArrayList;
import java.util.List;

public class TnDirectoryAdapter extends BaseAdapter{
    private List<TnDirectory> directories = new ArrayList<>();
    private Context context;
    private LayoutInflater mInflater;

    public TnDirectoryAdapter(Context context, List<TnDirectory> directories) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        // The caller's list is kept by reference; TnDirectoryActivity passes its static
        // directories list here.
        this.directories = directories;
    }

    public void setDirectories(List<TnDirectory> directories) {
        this.directories = directories;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return directories.size();
    }

    @Override
    public Object getItem(int position) {
        return directories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        TnDirectory directory = directories.get(position);
        ViewHolder holder;

        // A new cell is inflated and its views looked up only when no recycled view is offered.
        // Otherwise the holder saved in the tag is reused, so each field below is set again on
        // every call.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.cell_directory, null);
            holder = new ViewHolder();
            holder.imPhoto = convertView.findViewById(R.id.im_photo);
            holder.tvName = convertView.findViewById(R.id.tv_name);
            holder.tvNumPhoto = convertView.findViewById(R.id.tv_num_photo);
            holder.tvNumSelected = convertView.findViewById(R.id.tv_num_selected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvName.setText(directory.getName());

        // The badge is hidden at zero and otherwise shows the count, so 3 selected photos show
        // "3".
        if (directory.getNumPhotoSelected() == 0) {
            holder.tvNumSelected.setVisibility(View.GONE);
        } else {
            holder.tvNumSelected.setVisibility(View.VISIBLE);
            // Concatenating with "" passes text, because an int alone would be taken by setText as
            // a string resource id.
            holder.tvNumSelected.setText("" + directory.getNumPhotoSelected());
        }

        holder.tvNumPhoto.setText("" + directory.getNumPhoto());

        // The thumbnail comes from the first photo in the folder's list.
        if (directory.getPhotos() != null && directory.getPhotos().size() > 0) {
            TnGalleryUtils.loadPhoto(directory.getPhotos().get(0).getPath(), holder.imPhoto);
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView imPhoto;
        TextView tvName;
        TextView tvNumPhoto;
        TextView tvNumSelected;
    }
}
