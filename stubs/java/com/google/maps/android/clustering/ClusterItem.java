// Stand-in for ClusterItem of the Maps utility library (com.google.maps.android:android-maps-utils).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

/**
 * An item that a ClusterManager puts on the map, alone or in a cluster.
 */
public interface ClusterItem {

    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
