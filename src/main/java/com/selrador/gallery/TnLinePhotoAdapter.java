/*
 * Supplies photo cells to a list or grid view from a list of TnPhoto, inflating cell_linephoto for
 * each one and showing a selection overlay when the photo's selected flag is set. Path and flag
 * are read when each cell is bound, so callers change flags on the photo objects and then call
 * setPhotos to redraw.
 */
package com.selrador.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bralerex.go.chat.R;

import java.util.ArrayList;
import java.util.List;

public class TnLinePhotoAdapter extends BaseAdapter {
    /**
     * Cached in the cell's tag so that recycled cells skip the findViewById lookups.
     */
    private class ViewHolder {
        ImageView imPhoto;
        View vSelected;
    }
    private Context context;
    private LayoutInflater mInflater;
    private List<TnPhoto> photos = new ArrayList<>();

    public TnLinePhotoAdapter(Context context, List<TnPhoto> photos) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.photos = photos;
    }

    /**
     * Keeps the given list itself rather than a copy, then asks the attached view to rebind every
     * visible cell.
     */
    public void setPhotos(List<TnPhoto> photos) {
        this.photos = photos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TnPhoto photo = photos.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.cell_linephoto, null);
            holder = new ViewHolder();
            holder.imPhoto = convertView.findViewById(R.id.im_photo);
            holder.vSelected = convertView.findViewById(R.id.v_selected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TnGalleryUtils.loadPhoto(photo.getPath(), holder.imPhoto);

        // Both branches set visibility because a recycled cell may still show the overlay of the
        // photo it held before.
        if(photo.isSelected()){
            holder.vSelected.setVisibility(View.VISIBLE);
        }else{
            holder.vSelected.setVisibility(View.GONE);
        }

        return convertView;
    }

}
