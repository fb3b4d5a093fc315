package com.google.android.gms.maps;

/** Stand-in for Google Maps' UiSettings: keeps what the code sets. */
public final class UiSettings {
    private boolean gestures = true;
    private boolean myLocationButton;
    private boolean zoomControls;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gestures = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return gestures;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButton;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }
}
