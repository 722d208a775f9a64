// Stand-in for Cluster of the Maps utility library (com.google.maps.android:android-maps-utils).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

/**
 * Items that lie near each other at the current zoom.
 */
public interface Cluster<T extends ClusterItem> {

    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
