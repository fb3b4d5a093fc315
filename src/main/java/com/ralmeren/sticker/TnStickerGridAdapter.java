/*
 * Shows one page of stickers as a grid. Each row view is inflated once and reused through a holder
 * kept in its tag. Each sticker image is loaded from its URL, and taps are passed to a shared
 * static attach listener.
 */
package com.ralmeren.sticker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.ralmeren.TnAttachUtils;
import com.selrador.sticker.TnSticker;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter Grid sticker
 *
 */
public class TnStickerGridAdapter extends BaseAdapter {
  /**
   * After construction this holds the caller's list itself rather than a copy, and getCount,
   * getItem and getView all index into it by position.
   */
  private List<TnSticker> stickerPaths = new ArrayList<>();
  private Context         context;

  private LayoutInflater inflater;

  public TnStickerGridAdapter(Context context, List<TnSticker> stickerPaths) {
    this.context = context;
    this.stickerPaths = stickerPaths;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override public int getCount() {
    return stickerPaths.size();
  }

  @Override public Object getItem(int position) {
    return stickerPaths.get(position);
  }

  @Override public long getItemId(int position) {
    // The row position doubles as the id, so ids are stable only while the list order is
    // unchanged.
    return position;
  }

  /**
   * Only a newly inflated row runs findViewById. A recycled row still gets its image reloaded and
   * a new click listener, because it may have shown a different sticker before.
   */
  @Override public View getView(int position, View convertView, ViewGroup parent) {
    StickerHolder holder;
    final TnSticker tnSticker = stickerPaths.get(position);
    if (convertView == null) {
      holder = new StickerHolder();
      // The row is inflated without a parent, so the grid supplies its layout params when it adds
      // the row.
      convertView = inflater.inflate(R.layout.row_sticker_grid, null);
      holder.imSticker = convertView.findViewById(R.id.im_sticker);
      holder.vContent = convertView.findViewById(R.id.v_content);
      convertView.setTag(holder);
    } else {
      holder = (StickerHolder) convertView.getTag();
    }
    Utils.loadPhoto(context, tnSticker.getUrl(), holder.imSticker);
    // The listener captures this position's sticker; when no attach listener is registered, a tap
    // does nothing.
    holder.vContent.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (TnAttachUtils.tnAttachListener != null) {
          TnAttachUtils.tnAttachListener.onAttachStickerTeam(tnSticker);
        }
      }
    });

    return convertView;
  }

  class StickerHolder {
    ImageView imSticker;
    View vContent;
  }
}
