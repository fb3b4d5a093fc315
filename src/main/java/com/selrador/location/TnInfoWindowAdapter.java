/*
 * Gives map markers a popup that shows the marker's title in the view_info_window_location layout,
 * drawn inside the map's default window frame.
 */
package com.selrador.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.bralerex.go.chat.R;

public class TnInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private View view;
    private LayoutInflater inflate;
    private Context context;

    public TnInfoWindowAdapter(Context context) {
        this.context = context;
        inflate = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null here makes the map keep its default frame and ask getInfoContents for the
        // inner content.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // A new view is inflated on every call; the field holds only the latest one.
        view = inflate.inflate(R.layout.view_info_window_location, null);
        TextView tvText = view.findViewById(R.id.tv_text);
        tvText.setText(marker.getTitle());
        return view;
    }
}
