// Stand-in for DefaultClusterRenderer of the Maps utility library (com.google.maps.android:android-maps-utils).
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Collection;

/**
 * Draws the clusters of a ClusterManager: one marker per cluster, or one per item of a group that
 * is not drawn as a cluster. Subclasses set the marker options in the hooks.
 */
public class DefaultClusterRenderer<T extends ClusterItem> {

    private final ClusterManager<T> clusterManager;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.clusterManager = clusterManager;
    }

    /**
     * Adds the markers of the given groups to the manager's collections.
     */
    public void onClustersChanged(Collection<? extends Cluster<T>> clusters) {
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                clusterManager.getClusterMarkerCollection().addMarker(options);
            } else {
                for (T item : cluster.getItems()) {
                    // The item's snippet is not set here; the library sets it too.
                    MarkerOptions options = new MarkerOptions().position(item.getPosition()).title(item.getTitle());
                    onBeforeClusterItemRendered(item, options);
                    clusterManager.getMarkerCollection().addMarker(options);
                }
            }
        }
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /**
     * Empty here, so cluster markers get the default pin; the library draws a circle showing the
     * item count.
     */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > 4;
    }
}
