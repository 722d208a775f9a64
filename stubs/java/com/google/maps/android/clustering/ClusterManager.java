// Stand-in for ClusterManager of the Maps utility library (com.google.maps.android:android-maps-utils):
// grid clustering, rendered as the library renders: on the main thread's next turn (posted).
package com.google.maps.android.clustering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the items and groups them into clusters on a grid whose cells halve with each zoom level.
 * The renderer puts single items in the marker collection and clusters in the cluster marker collection.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    private final GoogleMap map;
    private final Set<T> items = new LinkedHashSet<>();
    private final MarkerCollection markers, clusterMarkers;
    private DefaultClusterRenderer<T> renderer;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        markers = new MarkerCollection(map);
        clusterMarkers = new MarkerCollection(map);
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        // Only the field changes; the library's setRenderer also clears both marker collections
        // and reclusters.
        this.renderer = renderer;
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void removeItem(T item) {
        items.remove(item);
    }

    public void clearItems() {
        items.clear();
    }

    public MarkerCollection getMarkerCollection() {
        return markers;
    }

    public MarkerCollection getClusterMarkerCollection() {
        return clusterMarkers;
    }

    public void cluster() {
        new Handler(Looper.getMainLooper()).post(this::render);
    }

    /**
     * Groups the items by grid cell (360 / 2^zoom / 8 degrees wide), removes the markers of the last
     * render and renders the groups.
     */
    private void render() {
        double cell = 45 / Math.pow(2, map.getCameraPosition().zoom);
        Map<String, Group<T>> groups = new LinkedHashMap<>();
        for (T item : items) {
            long x = (long) Math.floor(item.getPosition().longitude / cell);
            long y = (long) Math.floor(item.getPosition().latitude / cell);
            Group<T> group = groups.get(x + ":" + y);
            if (group == null) groups.put(x + ":" + y, group = new Group<>(new LatLng((y + 0.5) * cell, (x + 0.5) * cell)));
            group.items.add(item);
        }
        // Every marker is removed and made anew on each render; the library keeps unchanged
        // markers and animates the changes.
        markers.clear();
        clusterMarkers.clear();
        renderer.onClustersChanged(groups.values());
    }

    @Override
    public void onCameraIdle() {
        // This reclusters after every camera move; with its default algorithm, the library
        // reclusters only when the zoom has changed.
        cluster();
    }

    /**
     * No cluster or item click listener is set on the collections, so the click is not consumed.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * Markers added together and cleared off the map together.
     */
    public static class MarkerCollection {

        private final GoogleMap map;
        private final List<Marker> list = new ArrayList<>();

        MarkerCollection(GoogleMap map) {
            this.map = map;
        }

        public Marker addMarker(MarkerOptions options) {
            Marker marker = map.addMarker(options);
            list.add(marker);
            return marker;
        }

        public Collection<Marker> getMarkers() {
            return Collections.unmodifiableList(list);
        }

        public void clear() {
            for (Marker marker : list) marker.remove();
            list.clear();
        }
    }

    private static class Group<T extends ClusterItem> implements Cluster<T> {

        private final LatLng position;
        private final List<T> items = new ArrayList<>();

        Group(LatLng position) {
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
