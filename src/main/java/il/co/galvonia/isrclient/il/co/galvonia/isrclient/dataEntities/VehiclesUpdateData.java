/*
 * Bundles new map cluster items with one JSON object for the current vehicle, so both can be
 * passed together.
 */
package il.co.galvonia.isrclient.il.co.galvonia.isrclient.dataEntities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VehiclesUpdateData {
    /**
     * Starts as an empty list rather than null; setNewItems replaces the reference with the
     * caller's list.
     */
    List<MyItem> newItems = new ArrayList<MyItem>();

    public List<MyItem> getNewItems() {
        return newItems;
    }

    public void setNewItems(List<MyItem> newItems) {
        this.newItems = newItems;
    }

    public JSONObject getCurrentVehicle() {
        return currentVehicle;
    }

    public void setCurrentVehicle(JSONObject currentVehicle) {
        this.currentVehicle = currentVehicle;
    }

    /**
     * Null until setCurrentVehicle is called.
     */
    private JSONObject currentVehicle;
}
