// Stand-in for UiSettings of Google Maps (com.google.android.gms:play-services-maps).
package com.google.android.gms.maps;

/**
 * The map's control switches.
 */
public class UiSettings {

    /**
     * Stored only: no getters, no controls drawn.
     */
    private boolean zoomControlsEnabled, mapToolbarEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
