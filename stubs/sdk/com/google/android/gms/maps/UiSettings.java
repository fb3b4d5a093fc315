package com.google.android.gms.maps;

/** Stand-in for Google Maps' UiSettings: the map draws nothing, so there is nothing to set. */
public final class UiSettings {
    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
