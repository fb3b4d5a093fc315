package com.google.android.gms.maps.model;

import java.util.List;

/** Stand-in for Google Maps' Marker: keeps what the code sets; remove takes it off its map. */
public final class Marker {
    private final String id;
    private final List<Marker> map;
    private LatLng position;
    private String title;

    public Marker(String id, LatLng position, List<Marker> map) {
        this.id = id;
        this.position = position;
        this.map = map;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Unlike the library, this and showInfoWindow do nothing: the icon stays and no info window
     * opens.
     */
    public void setIcon(BitmapDescriptor icon) {
    }

    public void showInfoWindow() {
    }

    public void remove() {
        map.remove(this);
    }
}
