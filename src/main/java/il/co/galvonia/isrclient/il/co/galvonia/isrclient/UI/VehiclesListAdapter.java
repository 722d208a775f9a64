/*
 * Lists vehicles held as JSON objects and draws each in one of three row layouts chosen by
 * dataType: a name-only row, a location row with state, region, time, speed and address, or a
 * temperature row. setDataType records the previous type, and while the two differ getView
 * rebuilds rows instead of recycling them, since a recycled row may come from another layout.
 * Utils helpers fill each row's fields, and a failure while binding is reported to Crashlytics
 * rather than thrown.
 */
package il.co.galvonia.isrclient.il.co.galvonia.isrclient.UI;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import il.co.galvonia.isrclient.R;
import il.co.galvonia.isrclient.Utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

class VehiclesListAdapter extends BaseAdapter {

    /**
     * Values for dataType; getView has a row layout for the first three only.
     */
    public static final int TRACKS_LIST = 1;
    public static final int TRACKS_LOCATION_LIST = 2;
    public static final int TRACKS_TEMPERATURE_LIST = 3;
    public static final int MAP_VIEW = 4;
    public static final int HELP_ABOUT = 5;

    private final Context context;
    /**
     * The adapter keeps the caller's list itself, so getCount and getView see the caller's later
     * changes to it.
     */
    private final ArrayList<JSONObject> vehicles;
    private final String userRegion;
    /**
     * Compared in getView to decide whether convertView can be reused; only setDataType changes
     * them.
     */
    private int dataType, previousDataType;

    public VehiclesListAdapter(Context context, ArrayList<JSONObject> vehicles, String userRegion) {
        this.context = context;
        this.vehicles = vehicles;
        this.userRegion = userRegion;
    }

    @Override
    public int getCount() {
        return vehicles.size();
    }

    @Override
    public Object getItem(int position) {
        return vehicles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A position past the end gets an empty location row, while a position equal to the size
        // passes this check, fails in get below and is handled there.
        if(position > vehicles.size()){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.tracks_location_row, parent, false);
        }

        JSONObject vehicle = null;
        try {
            // An index failure is logged with the position and list size instead of being thrown,
            // which leaves vehicle null.
            vehicle = vehicles.get(position);
        } catch (Exception except) {
            Utils.log(except.getClass().getCanonicalName() + except.getMessage() + " looked for: " + position + " vehicles size: " + vehicles.size());
            except.printStackTrace();
        }

        if(vehicle == null){
            // There is nothing to bind, so the recycled view, which may be null, is returned as
            // is.
            return convertView;
        }

        // Rows are rebuilt while the type has just changed, because a recycled view may belong to
        // the old type's layout and its holder would lack the fields needed now.
        if (convertView == null || previousDataType != dataType) {
            ViewHolder holder = null;
            View view = null;
            LayoutInflater inflater;
            if (dataType == TRACKS_LIST) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.vehicle_row, parent, false);
                holder = new ViewHolder();
                holder.vehicleName = (TextView) view.findViewById(R.id.vehicleName);

                view.setTag(holder);
            } else if (dataType == TRACKS_LOCATION_LIST) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.tracks_location_row, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.tracksLocationIcon);
                holder.vehicleName = (TextView) view.findViewById(R.id.tracksLocationvehicleName);
                holder.vehicleTaxiState = (TextView) view.findViewById(R.id.vehicleTaxiState);
                holder.vehicleAlertRegion = (TextView) view.findViewById(R.id.vehicleRegion);
                holder.vehicleLastLocationTime = (TextView) view.findViewById(R.id.vehicleLastLocationTime);
                holder.vehicleSpeed = (TextView) view.findViewById(R.id.vehicleSpeed);
                holder.vehicleAddress = (TextView) view.findViewById(R.id.vehicleAddress);

                view.setTag(holder);
            } else if (dataType == TRACKS_TEMPERATURE_LIST) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.temperature_row, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.tracksTemperatureIcon);
                holder.vehicleName = (TextView) view.findViewById(R.id.tracksTemperaturevehicleName);
                holder.vehicleTemperatures = (TextView) view.findViewById(R.id.vehicleTemperature);
                holder.vehicleLastLocationTime = (TextView) view.findViewById(R.id.vehicleTemperatureLastLocationTime);
                holder.tracksLastTemperatureChanged = (TextView) view.findViewById(R.id.tracksLastTemperatureChanged);
                holder.tracksLastTemperatureChangedLabel = (TextView) view.findViewById(R.id.tracksLastTemperatureChangedLabel);

                view.setTag(holder);
            }
            // unknown data type: hand back the recycled view untouched
            if (view == null) {
                return convertView;
            }
            convertView =  view;
        }

        try {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // A vid that is missing or not a String throws here and skips every later field of
            // this row.
            holder.vehicleName.setText((String) vehicle.get("vid"));
            // Each remaining field is set only when the current layout has its view, so one
            // binding block serves all three layouts.
            if (holder.icon != null)
                holder.icon.setImageDrawable(Utils.getVehicleStateIcon(vehicle));

            if (holder.vehicleTaxiState != null) {
                String taxiState = Utils.getStringField(vehicle, "parsedTaxiState");
                holder.vehicleTaxiState.setText(taxiState);
            }

            if (holder.vehicleAlertRegion != null)
                holder.vehicleAlertRegion.setText(Utils.getAlertRegion(vehicle));

            if (holder.vehicleLastLocationTime != null)
                holder.vehicleLastLocationTime.setText(Utils.getTimeStamp(vehicle));

            if (holder.vehicleSpeed != null)
                holder.vehicleSpeed.setText(Utils.getStringField(vehicle, "fullSpeed"));

            if (holder.vehicleAddress != null)
                holder.vehicleAddress.setText(Utils.getStringField(vehicle, "fullAddress"));

            if (holder.vehicleTemperatures != null) {
                // Temperatures are formatted for the user region given to the constructor.
                holder.vehicleTemperatures.setText(Utils.getTemperaturesInfo(vehicle, userRegion));
                String lastTempChangedTimestamp = Utils.getLastTempTime(vehicle);
                // The timestamp and its label are shown only when there is a time, and hidden
                // again on a recycled row. The label is expected to be present whenever the
                // timestamp view is.
                if(!"".equalsIgnoreCase(lastTempChangedTimestamp) && holder.tracksLastTemperatureChanged != null) {
                    holder.tracksLastTemperatureChanged.setText(lastTempChangedTimestamp);
                    holder.tracksLastTemperatureChanged.setVisibility(View.VISIBLE);
                    holder.tracksLastTemperatureChangedLabel.setVisibility(View.VISIBLE);
                } else if (holder.tracksLastTemperatureChanged != null) {
                    holder.tracksLastTemperatureChanged.setVisibility(View.GONE);
                    holder.tracksLastTemperatureChangedLabel.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            // Any exception in the binding above ends it early, and the row is still returned with
            // whatever was already set.
            Crashlytics.log(Log.ERROR, "il.co.galvonia.isrclient", e.getClass().getCanonicalName() + " caught when trying to create ViewHolder");
            Crashlytics.logException(e);
        }
        return convertView;
    }

    public int getDataType() { return dataType; }

    /**
     * With both types starting at 0, setDataType(2) keeps previous at 0 and sets type 2, so rows
     * are rebuilt; a second setDataType(2) sets previous to 2, so rows recycle again; a third puts
     * previous back to 0 and rows are rebuilt once more. After a change to a different nonzero
     * type, the two differ until the next call.
     */
    public void setDataType(int dataType) { // if datatype is the same than previous - use previoius for refresh.
        if(previousDataType == this.dataType){
            previousDataType = 0;
        }
        else
            previousDataType = this.dataType;

        this.dataType = dataType;
    }

    private class ViewHolder
    {
        public ImageView icon;
        public TextView vehicleName;
        public TextView vehicleTaxiState;
        public TextView vehicleAlertRegion;
        public TextView vehicleLastLocationTime;
        public TextView vehicleSpeed;
        public TextView vehicleAddress;
        public TextView vehicleTemperatures;
        public TextView tracksLastTemperatureChanged;
        public TextView tracksLastTemperatureChangedLabel;
    }
}
