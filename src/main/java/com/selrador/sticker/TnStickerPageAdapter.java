/*
 * Pages a ViewPager through lists of stickers, one page per inner list, each page holding a
 * GridView backed by a TnStickerGridAdapter for that list. Each page's root view also serves as
 * its key object from instantiateItem, which is why isViewFromObject compares by identity and
 * destroyItem removes that same view.
 */
package com.selrador.sticker;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.bralerex.go.chat.R;

import java.util.ArrayList;
import java.util.List;

public class TnStickerPageAdapter extends PagerAdapter {
    private List<List<TnSticker>> pageStickerPaths = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;

    public TnStickerPageAdapter(Context context, List<List<TnSticker>> pageStickerPaths) {
        this.context = context;
        this.pageStickerPaths = pageStickerPaths;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the page lists that later getCount and instantiateItem calls read.
     */
    public void setPageStickerPaths(List<List<TnSticker>> pageStickerPaths) {
        this.pageStickerPaths = pageStickerPaths;
    }

    @Override
    public int getCount() {
        return pageStickerPaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Passing the container with false gives the page the container's layout params without
        // attaching it; the view is added explicitly below.
        View view = inflater.inflate(R.layout.view_sticker_grid, container, false);
        final GridView gvSticker = view.findViewById(R.id.gv_sticker);

        gvSticker.setAdapter(new TnStickerGridAdapter(context, pageStickerPaths.get(position)));

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((LinearLayout) object);
    }
}
