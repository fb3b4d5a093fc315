/*
 * Pages through groups of stickers, one inner list per page. Each page is inflated as a grid whose
 * own adapter receives that page's list. The page view is added to the pager container on creation
 * and removed when the pager destroys it.
 */
package com.ralmeren.sticker;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.bralerex.go.chat.R;
import com.selrador.sticker.TnSticker;

import java.util.ArrayList;
import java.util.List;

/**
 * AdapterView pager for sticker
 */
public class TnStickerPageAdapter extends PagerAdapter {
  private List<List<TnSticker>> pageStickerPaths = new ArrayList<>();
  private Context               context;
  private LayoutInflater        inflater;

  public TnStickerPageAdapter(Context context, List<List<TnSticker>> pageStickerPaths) {
    this.context = context;
    this.pageStickerPaths = pageStickerPaths;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Only the reference is swapped; nothing here notifies the pager that the page count changed.
   */
  public void setPageStickerPaths(List<List<TnSticker>> pageStickerPaths) {
    this.pageStickerPaths = pageStickerPaths;
  }

  @Override public int getCount() {
    return pageStickerPaths.size();
  }

  /**
   * instantiateItem returns the page view itself as its key, so identity comparison matches a key
   * to its view.
   */
  @Override public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }

  @Override public Object instantiateItem(ViewGroup container, int position) {
    // attachToRoot is false because the view is added explicitly below, while the container still
    // supplies the layout params.
    View layout = inflater.inflate(R.layout.view_sticker_grid, container, false);
    GridView gridView = layout.findViewById(R.id.gv_sticker);
    gridView.setAdapter(new TnStickerGridAdapter(context, pageStickerPaths.get(position)));
    container.addView(layout);

    return layout;
  }

  @Override public void destroyItem(ViewGroup container, int position, Object object) {
    // The cast requires the page layout's root to be a LinearLayout; any other root type throws
    // ClassCastException here.
    container.removeView((LinearLayout) object);
  }
}
