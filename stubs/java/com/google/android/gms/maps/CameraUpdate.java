// Stand-in for CameraUpdate of Google Maps (com.google.android.gms:play-services-maps).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera change made by CameraUpdateFactory: a new target (or null to keep it), a new zoom
 * (or NaN to keep it) and a zoom step added to the kept zoom.
 */
public final class CameraUpdate {

    final LatLng target;
    final float zoom, zoomBy;

    CameraUpdate(LatLng target, float zoom, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }
}
