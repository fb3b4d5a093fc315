/*
 * Shows a contact on a GoogleMap as a marker whose icon becomes the contact's avatar once it
 * loads. initMarker must run first. It stores the context and contact, inflates view_marker and
 * fills in the name, then adds the marker at the contact's lat/lng. It then either starts an
 * asynchronous avatar load through Utils.loadAvatarMap or sets the default marker drawable right
 * away. setPosition and setMarkerColor then act on the Marker that initMarker created.
 */
package com.bralerex.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;

public class CusMarker {

    /**
     * contact, markerOptions and marker stay null until initMarker sets them.
     */
    public Contact contact;
    public MarkerOptions markerOptions;
    public Marker marker;
    private Context mContext;
    private TextView tvName;
    private ImageView imAvatar;
    private View vMarker;


    public void initMarker(final Context context, GoogleMap map, Contact contact) {
        mContext = context;
        this.contact = contact;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the view sits in no visible hierarchy; only its child views
        // are used.
        vMarker = inflater.inflate(R.layout.view_marker,null);
        tvName = vMarker.findViewById(R.id.tv_name);
        imAvatar = vMarker.findViewById(R.id.im_avatar);
        tvName.setText(contact.getName());
        markerOptions = new MarkerOptions()
                .position(new LatLng(contact.getLat(), contact.getLng()));
        // addMarker returns the live Marker handle, and every later icon or position change goes
        // through it.
        marker = map.addMarker(markerOptions);

        // A null or empty avatar URL skips the network load and uses the default icon at once.
        if(contact.getUrlAvatar()!=null && contact.getUrlAvatar().length()>0) {
            Utils.loadAvatarMap(mContext,contact.getUrlAvatar(), imAvatar, new RequestListener<String, Bitmap>() {
                @Override
                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                    // Falls back to the default drawable when loading fails. Returning true tells
                    // Glide the listener has handled the result.
                    Bitmap blankMarkerBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_marker_default);
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(blankMarkerBitmap));
                    return true;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    // The callback arrives later, so the handle is checked before use.
                    if(marker!=null) {
                        // The avatar is cropped to a circle before it becomes the marker icon.
                        resource = Utils.createCircleBitmap(resource);
                        // Returning true below stops Glide from also putting the bitmap into
                        // imAvatar; the bitmap goes to the marker only.
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(resource));
                    }
                    return true;
                }
            });
        }else{
            Bitmap blankMarkerBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_marker_default);
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(blankMarkerBitmap));
        }

    }

    /**
     * Needs initMarker first; before that marker is null and this throws NullPointerException.
     */
    public void setPosition(LatLng position){
        marker.setPosition(position);
    }

    public void updateInfo(Contact contact) {}

    /**
     * hue goes to defaultMarker, which takes 0 to 360. It replaces any avatar icon
     * with a coloured stock pin.
     */
    public void setMarkerColor(float hue){
        // Does nothing before initMarker. If an avatar load is still in progress, its callback
        // later overwrites this colour.
        if(marker!=null) {
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(hue));
        }
    }
}
