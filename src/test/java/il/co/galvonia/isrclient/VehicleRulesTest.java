/*
 * Checks the vehicle rules directly rather than through the UI: private activity methods are
 * reached by reflection with call(), and their inputs are set with field(). VehiclesListAdapter is
 * built from its first declared constructor. Cases are short strings split into the inputs and the
 * expected result, one rule per string.
 */
package il.co.galvonia.isrclient;

import android.view.View;
import android.widget.*;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.*;
import java.util.ArrayList;

import il.co.galvonia.isrclient.Utils.Utils;

import static il.co.galvonia.isrclient.R.id.*;
import static il.co.galvonia.isrclient.VehicleJobsTest.texts;
import static org.junit.Assert.*;

public class VehicleRulesTest extends AppTestBase {

    /** shouldHideVehicle: track state (Down, Silent, none are Unknown), type, region, office. */
    @Test
    public void vehicleFilters() throws Exception {
        launch();
        // Cases read "verdict filters vehicle": the filters are region, office, type and track
        // state, with * meaning All, and the vehicle part is region, office, type and state name.
        // E.g. "hide N,*,*,0 C,H,Taxi,Up" filters on region N, so a vehicle in C is hidden; an
        // empty region filter and the Hebrew values pass every vehicle.
        for (String c : new String[]{"show *,*,*,0 N,H,Taxi,Lost", "show *,*,*,1 N,H,Taxi,Up", "hide *,*,*,1 N,H,Taxi,Lost",
                "show *,*,*,5 N,H,Taxi,Down", "show *,*,*,5 N,H,Taxi,Silent", "hide *,*,*,5 N,H,Taxi,Up", "hide *,*,Truck,0 N,H,Taxi,Up",
                "show *,*,Truck,0 N,H,Truck,Up", "show N,*,*,0 N,H,Taxi,Up", "hide N,*,*,0 C,H,Taxi,Up", "show *,H,*,0 C,H,Taxi,Up",
                "hide *,H,*,0 N,A,Taxi,Up", "hide N,H,*,0 N,A,Taxi,Up", "hide N,H,*,0 C,H,Taxi,Up", "show N,H,*,0 N,H,Taxi,Up",
                "show הכל,הכל,הכל,0 N,H,Taxi,Up", "show ,H,Truck,0 N,A,Taxi,Up", "show N,H,Truck,5 ", "hide *,*,*,1 Lost"}) {
            // The -1 limit keeps empty fields: "show N,H,Truck,5 " ends in an empty vehicle part,
            // so v is one empty state name.
            String[] p = c.split(" ", -1), f = p[1].replace("*", "All").split(","), v = p[2].split(",", -1);
            field(activity, "selectedRegion", f[0]);
            field(activity, "selectedOffice", f[1]);
            field(activity, "selectedType", f[2]);
            field(activity, "selectedTrackState", Integer.valueOf(f[3]));
            // A lone state name puts no vehicleInfo; these cases then expect only the track-state
            // filter to matter.
            JSONObject vehicle = new JSONObject().put("trackState", new JSONObject().put("trackStateName", v[v.length - 1]));
            if (v.length > 1)
                vehicle.put("vehicleInfo", new JSONObject().put("region", v[0]).put("office", v[1]).put("type", v[2]));
            assertEquals(c, c.startsWith("hide"), call("shouldHideVehicle", vehicle));
        }
    }

    /** Address order and speed units by the saved region. */
    @Test
    public void addressAndSpeedByRegion() throws Exception {
        launch();
        // Cases are "region|address|speed": "IL" and an empty region put the street before its
        // number, "FR" and "US" the number first; speed 12.5 shows as 45 km/h, or in "US" as 27
        // MPH, not the rounded 28.
        for (String c : new String[]{"IL|Herzl, 15, Haifa, Israel|45 km/h", "|Herzl, 15, Haifa, Israel|45 km/h",
                "FR|15, Herzl, Haifa, Israel|45 km/h", "US|15, Herzl, Haifa, Israel|27 MPH"}) {
            prefs.edit().putString("userRegion", c.split("\\|")[0]).commit();
            JSONObject v = details("{street:Herzl,streetNum:'15',city:Haifa,country:Israel,speed:12.5}");
            assertEquals(c.substring(c.indexOf('|')), "|" + v.get("fullAddress") + "|" + v.get("fullSpeed"));
        }
        // A missing street leaves out its part and comma; speed -1 and an absent speed put no
        // fullSpeed.
        JSONObject v = details("{streetNum:'15',city:Haifa,country:Israel,speed:-1}");
        assertEquals("15, Haifa, Israel", v.get("fullAddress"));
        assertFalse(v.has("fullSpeed") || details("{}").has("fullSpeed"));
    }

    /** VehiclesListAdapter: a row layout per data type, none for 4 and 5; a reused row drops the taxi state and temperature time it showed. */
    @Test
    public void listAdapterDataTypes() throws Exception {
        Utils.context = app;
        ArrayList<JSONObject> vehicles = new ArrayList<>();
        vehicles.add(new JSONObject("{vid:'Truck 7',parsedTaxiState:Free,lastTemperatureChange:1717999000000,temperatureInfo:[{sensorId:T1,sensorValue:'4.5'}]}"));
        vehicles.add(new JSONObject("{vid:'Van 3'}"));
        Class<?> type = Class.forName("il.co.galvonia.isrclient.il.co.galvonia.isrclient.UI.VehiclesListAdapter");
        // Uses whichever constructor is listed first; "US" is the region that makes the
        // temperatures °F below.
        Constructor<?> make = type.getDeclaredConstructors()[0];
        make.setAccessible(true);
        BaseAdapter adapter = (BaseAdapter) make.newInstance(app, vehicles, "US");
        Method setType = type.getMethod("setDataType", int.class);
        setType.setAccessible(true);
        FrameLayout parent = new FrameLayout(app);
        setType.invoke(adapter, 1);
        View row = adapter.getView(0, null, parent);
        assertEquals("Truck 7", ((TextView) row).getText().toString());
        setType.invoke(adapter, 2);
        // Given the type 1 TextView, type 2 builds a location row; given that row again for Van 3,
        // it must clear Truck 7's taxi state, giving "Van 3|".
        row = adapter.getView(0, row, parent);
        assertEquals("Truck 7|Free", texts(row, tracksLocationvehicleName, vehicleTaxiState));
        setType.invoke(adapter, 2);
        assertEquals("Van 3|", texts(adapter.getView(1, row, parent), tracksLocationvehicleName, vehicleTaxiState));
        setType.invoke(adapter, 3);
        row = adapter.getView(0, row, parent);
        // Sensor T1's "4.5" shows in the "US" adapter as 4.5 × 9/5 + 32 = 40.1°F.
        assertEquals("Truck 7|T1: 40.1°F", texts(row, tracksTemperaturevehicleName, vehicleTemperature));
        setType.invoke(adapter, 3);
        assertSame(row, adapter.getView(0, row, parent));
        assertEquals(View.VISIBLE, row.findViewById(tracksLastTemperatureChanged).getVisibility());
        assertEquals(View.GONE, adapter.getView(1, row, parent).findViewById(tracksLastTemperatureChanged).getVisibility());
        setType.invoke(adapter, 4);
        assertNull(adapter.getView(0, null, parent));
        setType.invoke(adapter, 5);
        assertNull(adapter.getView(0, null, parent));
        assertNotNull(adapter.getView(3, null, parent).findViewById(tracksLocationvehicleName));
    }

    private JSONObject details(String json) throws Exception {
        JSONObject v = new JSONObject(json);
        call("setCurrentVehicleAddressDetails", v);
        call("setCurrentVehicleSpeedDetails", v);
        return v;
    }

    /**
     * getDeclaredMethod looks only at the activity's own class, not its superclasses;
     * setAccessible opens private methods.
     */
    private Object call(String name, JSONObject vehicle) throws Exception {
        Method m = activity.getClass().getDeclaredMethod(name, JSONObject.class);
        m.setAccessible(true);
        return m.invoke(activity, vehicle);
    }
}
