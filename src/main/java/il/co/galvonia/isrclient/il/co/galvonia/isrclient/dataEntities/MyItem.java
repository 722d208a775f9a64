/*
 * Carries one map marker for clustering with the Google Maps utility library: its position is set
 * by the constructor and can be replaced later, while the title and icon resource id are filled in
 * through setters.
 */
package il.co.galvonia.isrclient.il.co.galvonia.isrclient.dataEntities;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MyItem implements ClusterItem {
    private int iconResId;
    private String title;
    private LatLng mPosition;

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The title stays null until setTitle is called.
     */
    public MyItem(double lat, double lng) {
        mPosition = new LatLng(lat, lng);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    /**
     * Returns null, so no snippet is shown under the title.
     */
    @Override
    public String getSnippet() {
        return null;
    }

    /**
     * Stays 0 unless setIconResId is called.
     */
    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public void setPosition(LatLng mPosition) {
        this.mPosition = mPosition;
    }
}
