// Stand-in for Marker of Google Maps (com.google.android.gms:play-services-maps).
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a map; the map's list of markers holds it until it is removed.
 */
public final class Marker {

    private final List<Marker> map;
    /**
     * Final: this stub has no setTitle, unlike the library's Marker.
     */
    private final String title;
    private LatLng position;
    private BitmapDescriptor icon;

    /**
     * @param options - the position, title and icon to start with.
     * @param map - the markers of the map this one is added to.
     */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        title = options.title;
        position = options.position;
        icon = options.icon;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /**
     * @return the marker's image (not called by the app: it lets a test see it).
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /**
     * The map draws no info windows.
     */
    public void showInfoWindow() {
    }

    public void remove() {
        map.remove(this);
    }
}
