/*
 * Shows a swipeable pager of sticker pages inside a fragment. Each time the view is created, the
 * pager is looked up, and one page of fourteen remote sticker images is built and handed to the
 * page adapter, which stays on the fragment while views come and go.
 */
package com.selrador;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralerex.common.Constant;
import com.bralerex.go.chat.R;
import com.selrador.sticker.TnSticker;
import com.selrador.sticker.TnStickerPageAdapter;

import java.util.ArrayList;
import java.util.List;

public class TnStickerFragment extends Fragment {

    private ViewPager vpSticker;
    /**
     * The outer list has one entry per pager page and the inner list holds the stickers on that
     * page.
     */
    private List<List<TnSticker>> pageStickerPaths = new ArrayList<List<TnSticker>>();

    /**
     * Held on the fragment rather than on the view, so it outlives the view being re-created.
     */
    private TnStickerPageAdapter stickerPageAdapter;

    public TnStickerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker,null);
        vpSticker = view.findViewById(R.id.vp_sticker);

        // Must run after the pager is found, since initSticker sets its adapter on it.
        initSticker();

        return view;
    }

    private void initSticker(){
        // A new list on each call, so the page is not added a second time when the view is
        // rebuilt.
        pageStickerPaths = new ArrayList<List<TnSticker>>();

        List<TnSticker> stickerPaths = new ArrayList<>();
        for(int i = 1; i <= 14; i++){
            TnSticker sticker =new TnSticker();
            sticker.setWidth(300);
            sticker.setHeight(300);
            // Numbers below 10 get a leading zero so every name has two digits: i = 7 gives
            // "01/07.png" and i = 12 gives "01/12.png".
            if(i < 10){
                sticker.setUrl(Constant.url_sticker_base + "01/" + "0" + i + ".png");
            } else {
                sticker.setUrl(Constant.url_sticker_base + "01/" + i + ".png");
            }

            stickerPaths.add(sticker);
        }

        pageStickerPaths.add(stickerPaths);
        // The first call creates the adapter; later calls hand the existing adapter the new list
        // and set it on the new view's pager.
        if (stickerPageAdapter == null) {
            stickerPageAdapter = new TnStickerPageAdapter(getActivity(), pageStickerPaths);
            vpSticker.setAdapter(stickerPageAdapter);
        } else {
            stickerPageAdapter.setPageStickerPaths(pageStickerPaths);
            vpSticker.setAdapter(stickerPageAdapter);
        }
    }
}
