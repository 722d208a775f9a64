/*
 * Overrides JSONArray.remove so that it returns the same array instead of the removed value.
 */
package il.co.galvonia.isrclient.Utils;

import org.json.JSONArray;

/**
 * A JSONArray whose remove gives back the array itself instead of the removed element.
 */
public class CustomJSONArray extends JSONArray {

    /**
     * Removes the element at index from this array and returns this array.
     */
    @Override
    public CustomJSONArray remove(int index) {
        super.remove(index);
        // Returning this lets several calls be chained on one array.
        return this;
    }
}
