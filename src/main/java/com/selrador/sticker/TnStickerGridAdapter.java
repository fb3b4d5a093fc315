/*
 * Fills a grid with sticker images, one cell per TnSticker in the given list, loading each image
 * from the sticker's URL through Utils.loadPhoto. Cells are recycled through a holder kept as the
 * view tag, and tapping a cell passes its sticker to the shared listener in TnAttachUtils.
 */
package com.selrador.sticker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.selrador.TnAttachUtils;

import java.util.ArrayList;
import java.util.List;

public class TnStickerGridAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The constructor replaces this empty default with the caller's list itself, so positions
     * index straight into it.
     */
    private List<TnSticker> stickerPaths = new ArrayList<>();

    public TnStickerGridAdapter(Context context, List<TnSticker> stickerPaths) {
        this.context = context;
        this.stickerPaths = stickerPaths;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return stickerPaths.size();
    }

    @Override
    public Object getItem(int position) {
        return stickerPaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id matches a sticker only while the list order is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StickerHolder holder;
        final TnSticker sticker = stickerPaths.get(position);
        if (convertView == null) {
            holder = new StickerHolder();
            convertView = inflater.inflate(R.layout.row_sticker_grid, null);
            holder.imSticker = convertView.findViewById(R.id.im_sticker);
            holder.vContent = convertView.findViewById(R.id.v_content);

            convertView.setTag(holder);
        } else holder = (StickerHolder) convertView.getTag();

        Utils.loadPhoto(context, sticker.getUrl(), holder.imSticker);

        // A new listener is set on every bind so a recycled cell sends its current sticker rather
        // than an earlier one.
        holder.vContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TnAttachUtils.tnAttachListener != null)
                    TnAttachUtils.tnAttachListener.onAttachSticker(sticker);
            }
        });

        return convertView;
    }

    class StickerHolder {
        ImageView imSticker;
        View vContent;
    }
}
