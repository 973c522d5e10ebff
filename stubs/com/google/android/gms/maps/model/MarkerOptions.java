// Stand-in for Google Maps' MarkerOptions (see SupportMapFragment for why).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        return this;
    }
}
