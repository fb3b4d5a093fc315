/*
 * Builds the sticker picker. Each time the view is created, it rebuilds one page of fourteen
 * remote sticker entries and binds that page to the view pager through a single adapter kept for
 * the fragment's lifetime.
 */
package com.ralmeren;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralerex.common.Constant;
import com.bralerex.go.chat.R;
import com.selrador.sticker.TnSticker;
import com.ralmeren.sticker.TnStickerPageAdapter;

import java.util.ArrayList;
import java.util.List;

public class TnStickerFragment extends Fragment {

    private List<List<TnSticker>> pageStickerPaths = new ArrayList<>();
    private ViewPager vpSticker;
    private TnStickerPageAdapter stickerPageAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the container's layout params are not applied to the
        // root at inflation time.
        View view = inflater.inflate(R.layout.fragment_sticker, null);
        vpSticker = view.findViewById(R.id.vp_sticker);

        initSticker();
        return view;
    }

    /**
     * Rebuilds the page list from scratch, so repeated view creation never stacks duplicate pages.
     * The outer list holds pages, and each inner list holds the stickers of one page.
     */
    private void initSticker() {
        pageStickerPaths = new ArrayList<>();
        List<TnSticker> stickerPaths = new ArrayList<>();

        for (int i = 1; i <= 14; i++) {
            TnSticker sticker = new TnSticker();
            sticker.setWidth(300);
            sticker.setHeight(300);
            // Numbers below 10 get a leading zero so every name has two digits: i = 7 gives
            // "01/07.png" and i = 12 gives "01/12.png".
            if (i < 10)
                sticker.setUrl(Constant.url_sticker_base + "01/0" + i + ".png");
            else
                sticker.setUrl(Constant.url_sticker_base + "01/" + i + ".png");

            stickerPaths.add(sticker);
        }

        pageStickerPaths.add(stickerPaths);

        // The adapter is created once per fragment instance. Later calls hand it the rebuilt page
        // list and set it on the new view's pager.
        if (stickerPageAdapter == null) {
            stickerPageAdapter = new TnStickerPageAdapter(getActivity(), pageStickerPaths);
            vpSticker.setAdapter(stickerPageAdapter);
        } else {
            stickerPageAdapter.setPageStickerPaths(pageStickerPaths);
            vpSticker.setAdapter(stickerPageAdapter);
        }
    }
}
