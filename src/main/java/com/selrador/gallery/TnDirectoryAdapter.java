/*
 * Binds photo folders to grid cells and recycles the cells through a holder stored in each cell's
 * tag. Each cell shows the folder name, its photo count, a selected-count badge that is hidden at
 * zero, and the first photo in the folder's list as a cover, loaded through
 * TnGalleryUtils.loadPhoto.
 */
package com.selrador.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerex.go.chat.R;

import java.util.ArrayList;
import java.util.List;

public class TnDirectoryAdapter extends BaseAdapter {
    /**
     * The constructor replaces this empty default with the caller's list, which is kept by
     * reference.
     */
    private List<TnDirectory> directories = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context context;

    public TnDirectoryAdapter(Context context, List<TnDirectory> directories) {
        mInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        TnDirectory directory = directories.get(position);
        // A new cell is inflated only when none is offered for reuse; otherwise its holder is read
        // back from the tag set when the cell was created.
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
        // Both branches set the badge's visibility, so a reused cell never keeps the previous
        // folder's badge state.
        if(directory.getNumPhotoSelected() == 0) {
            holder.tvNumSelected.setVisibility(View.GONE);
        } else {
            holder.tvNumSelected.setVisibility(View.VISIBLE);
            holder.tvNumSelected.setText("" + directory.getNumPhotoSelected());
        }
        holder.tvNumPhoto.setText("" + directory.getNumPhoto());

        // A folder with no photos skips loading a cover.
        if (directory.getPhotos() != null && directory.getPhotos().size() > 0) {
            TnGalleryUtils.loadPhoto(directory.getPhotos().get(0).getPath(), holder.imPhoto);
        }

        return convertView;
    }

    private class ViewHolder {
        TextView tvName;
        TextView tvNumPhoto;
        TextView tvNumSelected;
        ImageView imPhoto;
    }
}
