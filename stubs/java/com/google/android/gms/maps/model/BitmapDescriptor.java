// Stand-in for BitmapDescriptor of Google Maps (com.google.android.gms:play-services-maps).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image: a drawable resource id, or a bitmap (then the id is 0).
 */
public final class BitmapDescriptor {

    /**
     * Public here; the library's descriptor is opaque.
     */
    public final int resourceId;
    public final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
