/*
 * Shows the map layer names as single-choice rows and keeps mapType as the checked index. Each row
 * handles its own clicks: it forwards the position to the activity, then re-checks the rows here
 * through setMapType and notifyDataSetChanged.
 */
package il.co.galvonia.isrclient.il.co.galvonia.isrclient.UI;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * The map layers list, one row per layer name with the current map type checked. A row click
 * hands the position to MapsActivity.setMapType, which applies, saves and hides, so the context
 * must be a MapsActivity. Rows take their own clicks, so the list view needs no choice mode.
 */
public class MapTypesListAdapter extends ArrayAdapter<String> {

    /**
     * Starts at 0, so the first row is checked until setMapType is called.
     */
    private int mapType;

    public MapTypesListAdapter(Context context, List<String> layers) {
        super(context, android.R.layout.simple_list_item_single_choice, layers);
    }

    /**
     * @param mapType - the checked row: 0 normal, 1 hybrid, 2 terrain.
     */
    public void setMapType(int mapType) {
        this.mapType = mapType;
        // Redraws the rows so that getView moves the check to the new row.
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
        // Rows are recycled, so both the check state and the click listener are set again on every
        // call. Otherwise a reused row would keep its old position.
        row.setChecked(position == mapType);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MapsActivity) getContext()).setMapType(position);
                // The activity is updated before the local check moves, so the list never shows a
                // type the map has not been given.
                setMapType(position);
            }
        });
        return row;
    }
}
