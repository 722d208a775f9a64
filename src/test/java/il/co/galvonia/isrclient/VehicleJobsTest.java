/*
 * Robolectric tests that launch the signed-in vehicle screen and read its state through the
 * stubbed Google Maps classes: markers come from GoogleMap.getMarkers with their icons' resource
 * ids, and the camera from getCameraPosition. Data changes are made by rewriting text in dataFile,
 * then waiting with runUntil until the screen shows them. Helpers find views by id and join
 * TextView texts with "|" so one assert can check several values. They also idle the main looper
 * after clicks and selections, so posted callbacks have run before each check.
 */
package il.co.galvonia.isrclient;

import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.*;

import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;

import static il.co.galvonia.isrclient.R.drawable.*;
import static il.co.galvonia.isrclient.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "h1200dp")
public class VehicleJobsTest extends AppTestBase {

    /** Markers with state icons, clusters, camera fit, title, polled updates; none in the user's region. */
    @Test
    public void vehiclesOnMap() throws Exception {
        launchSignedIn("North");
        assertEquals("Map (6)", title());
        // Six vehicles but only 4 markers at the fitted zoom 8: nearby vehicles share a cluster
        // marker until zoomIn reaches 21.
        camera(32.4446, 8);
        assertEquals(4, map().getMarkers().size());
        zoomIn();
        // Paired by index; the vid is also the assert message, so a failure names the vehicle.
        String[] vids = {"Taxi 11", "Taxi 12", "Truck 7", "Truck 8", "Van 3", "Taxi 14"};
        int[] icons = {status_up, status_lost, status_noip, status_off, status_undefined, status_undefined};
        assertEquals(6, map().getMarkers().size());
        for (int i = 0; i < 6; i++)
            assertEquals(vids[i], icons[i], marker(vids[i]).getIcon().resourceId);
        activity.onMarkerClick(marker("Taxi 11"));
        // Each edit changes every match in the data file; runUntil waits for a later refresh to
        // move the marker to 32.83.
        edit("\"lat\":32.8191", "\"lat\":32.83");
        edit("Herzl", "Allenby");
        assertTrue(runUntil(() -> marker("Taxi 11").getPosition().latitude == 32.83));
        assertEquals("15, Allenby, Haifa, Israel", texts(panel(), vehicleAddress));
        camera(32.83, 18);
        controller.pause().stop().destroy();
        // A user made with "Empty" must land on login_section with one "No vehicles found" toast.
        prefs.edit().putString("uid", newUser(newEmail(), true, "Empty")).commit();
        launch();
        assertTrue(runUntil(() -> "login_section".equals(section())));
        assertEquals("No vehicles found", toast());
        // Resetting the count and idling 1 s more proves that the toast does not come back within
        // that time.
        ShadowToast.reset();
        idle(1000);
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("login_section", section());
        controller.pause().stop().destroy();
        // Every "lat": gets a minus sign, moving all vehicles to southern latitudes, away from the
        // "il" region set next; "Map (4):" also needs section() to be empty.
        edit("\"lat\":", "\"lat\":-");
        region("il");
        launchSignedIn("South");
        assertEquals("Map (4):", title() + ":" + section());
    }

    /** A marker click opens the vehicle's details. */
    @Test
    public void vehicleDetails() throws Exception {
        region("us");
        edit("\"taxiState\":0,", "");
        launchSignedIn("North");
        click("Truck 7");
        assertTrue(shown(vehicleInfo));
        assertEquals(status_noip, icon(activity.findViewById(vehicleIcon)));
        // Region "us" gives MPH and °F; the two times are the last location update and the last
        // temperature change.
        assertEquals("Truck 7|" + time(1718000120000L) + "|102, HaHistadrut, Haifa, Israel|44 MPH|Haifa Bay|Temperatures:|T1: 40.1°F|"
                + time(1717999000000L), texts(panel(), vehicleName, vehicleLastLocationUpdate, vehicleAddress, vehicleSpeed,
                vehicleAlertRegion, vehicleTaxiStateOrTemperatureLabel, vehicleInfoTaxiStateOrTemperatures, lastChangedTemperatureTime));
        assertTrue(shown(lastChangedTemperatureTime));
        click("Taxi 11");
        assertEquals("Taxi state:|Free", texts(panel(), vehicleTaxiStateOrTemperatureLabel, vehicleInfoTaxiStateOrTemperatures));
        assertFalse(shown(lastChangedTemperatureTime));
    }

    /** The message panel, its checks and the vehicle's answers. */
    @Test
    public void sendMessage() throws Exception {
        launchSignedIn("North");
        click("Taxi 11");
        View open = activity.findViewById(openSendMessageButton);
        open.performClick();
        assertTrue(shown(sendMessageLayout));
        open.performClick();
        assertFalse(shown(sendMessageLayout));
        open.performClick();
        assertEquals("Please enter a message", send(""));
        // A 261-character text must get the long-message string resource instead of the sent
        // toast.
        assertEquals(string(R.string.sendMessageLongMessage), send(new String(new char[261]).replace('\0', 'a')));
        assertEquals("Message sent", send("Hello"));
        // send() reads the toast at once; the vehicle's answer comes later, so it is awaited with
        // runUntil.
        assertTrue(runUntil(() -> toast().equals("Message received in the vehicle")));
        edit("Taxi 11", "Taxi 99");
        send("Hello");
        assertTrue(runUntil(() -> toast().equals("Message not received in the vehicle")));
        field(activity, "organizationName", (Object) null);
        assertEquals("No organization is known", send("Hello"));
        // In the GoogleMap stub a click on the map view is a map click at the camera target; it
        // must clear the selection.
        activity.getSupportFragmentManager().findFragmentById(map).getView().performClick();
        assertEquals("No vehicle is selected", send("Hello"));
    }

    /** The locations list; a row click shows the vehicle. */
    @Test
    public void locationsList() {
        region("il");
        launchSignedIn("North");
        drawerItem(4);
        drawerItem(1);
        assertEquals("Vehicles (6)", title());
        assertTrue(shownAfterSlides(rightSideMenu));
        View row = list().getChildAt(0);
        assertEquals(status_up, icon(row.findViewById(tracksLocationIcon)));
        assertEquals("Taxi 11|Free|Haifa Bay|" + time(1718000000000L) + "|45 km/h|Herzl, 15, Haifa, Israel", texts(row,
                tracksLocationvehicleName, vehicleTaxiState, vehicleRegion, vehicleLastLocationTime, vehicleSpeed, vehicleAddress));
        // Rows checked in these tests fit vid order: 0 Taxi 11, 2 Taxi 14, 4 Truck 8, 5 Van 3.
        list().performItemClick(list().getChildAt(2), 2, 0);
        assertTrue(shown(vehicleInfo));
        assertEquals("Taxi 14", texts(panel(), vehicleName));
        assertEquals("Map (6)", title());
        camera(32.07, 18);
    }

    /** The temperatures list. */
    @Test
    public void temperaturesList() {
        region("il");
        launchSignedIn("North");
        drawerItem(4);
        drawerItem(2);
        assertEquals("Temperatures (6)", title());
        assertTrue(shownAfterSlides(rightSideMenu));
        View row = list().getChildAt(4);
        assertEquals(status_off, icon(row.findViewById(tracksTemperatureIcon)));
        assertEquals("Truck 8|Front: -18.0°C, Back: -16.5°C|" + time(1718000180000L) + "|" + time(1717998000000L), texts(row,
                tracksTemperaturevehicleName, vehicleTemperature, vehicleTemperatureLastLocationTime, tracksLastTemperatureChanged));
        assertTrue(row.findViewById(tracksLastTemperatureChanged).isShown());
        assertFalse(list().getChildAt(0).findViewById(tracksLastTemperatureChanged).isShown());
    }

    /** Filters on markers and list, restored at the next start. */
    @Test
    public void filters() {
        launchSignedIn("North");
        drawerItem(4);
        assertTrue(shown(tracksFilterMenu));
        select(typeSpinner, "Truck");
        assertEquals("Filter (2)", title());
        select(regionsSpinner, "Center");
        assertEquals("Filter (1)", title());
        assertEquals(3, spinner(officesSpinner).getCount());
        select(typeSpinner, "All");
        select(officesSpinner, "Tel Aviv");
        assertEquals("Filter (2)", title());
        // Chosen by position, not by label, so the idle that select() would do is done here.
        spinner(trackStateSpinner).setSelection(5);
        idle(100);
        assertEquals("Filter (1)", title());
        zoomIn();
        assertEquals(1, map().getMarkers().size());
        assertNotNull(marker("Taxi 14"));
        controller.pause().stop().destroy();
        // After a relaunch the filters come back: the title still counts 1 and the region is still
        // Center.
        launch();
        assertTrue(runUntil(() -> title().equals("Map (1)")));
        assertEquals("Center", spinner(regionsSpinner).getSelectedItem());
        drawerItem(4);
        activity.findViewById(hideTracksFilterbutton).performClick();
        assertFalse(shown(tracksFilterMenu));
    }

    /** Search suggestions by prefix and their clicks. */
    @Test
    public void searchVehicles() {
        launchSignedIn("North");
        SearchView view = (SearchView) ((Toolbar) activity.findViewById(toolbar)).getMenu().findItem(search).getActionView();
        AutoCompleteTextView field = view.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // All three Taxi vids match, though typed in lower case, so matching ignores case.
        field.setText("ta");
        assertEquals(3, view.getSuggestionsAdapter().getCount());
        field.setText("tru");
        suggestion(field, 0);
        assertTrue(shown(vehicleInfo));
        assertEquals("Truck 7", texts(panel(), vehicleName));
        camera(32.794, 18);
        // With the vehicle list open, a suggestion selects its row, Van 3 at position 5, instead
        // of opening the map panel.
        drawerItem(1);
        field.setText("van");
        suggestion(field, 0);
        assertTrue(shown(rightSideMenu));
        assertEquals(5, list().getSelectedItemPosition());
    }

    /**
     * Shows the drop-down and idles so the popup exists, then clicks a row in ShadowApplication's
     * latest popup window and idles so the click's handler runs.
     */
    private void suggestion(AutoCompleteTextView field, int position) {
        field.showDropDown();
        idle(100);
        ListView l = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        l.performItemClick(l.getChildAt(position), position, 0);
        idle(100);
    }

    /**
     * The separator goes in only once s is non-empty, so leading empty texts vanish, while a
     * trailing empty one still leaves "Van 3|".
     */
    static String texts(View root, int... ids) {
        String s = "";
        for (int id : ids) s += (s.isEmpty() ? "" : "|") + ((TextView) root.findViewById(id)).getText();
        return s;
    }

    private View panel() {
        return activity.findViewById(vehicleInfo);
    }

    /**
     * Returns toast() right after the click, so only a toast shown by the click itself is seen.
     */
    private String send(String text) {
        ((EditText) activity.findViewById(messageEditText)).setText(text);
        activity.findViewById(sendMessageConfirmButton).performClick();
        return toast();
    }

    private void camera(double lat, float zoom) {
        assertEquals(lat, map().getCameraPosition().target.latitude, 1e-4);
        assertEquals(zoom, map().getCameraPosition().zoom, 0);
    }

    /**
     * Titles start with U+200E, the left-to-right mark, so the bare vid never matches; null when
     * no marker has that title.
     */
    private Marker marker(String vid) {
        for (Marker m : map().getMarkers())
            if (("\u200E" + vid).equals(m.getTitle())) return m;
        return null;
    }

    /** Zooms in to street level and runs the main looper, where the markers are rendered. */
    private void zoomIn() {
        map().moveCamera(CameraUpdateFactory.zoomTo(21));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Zooms to 21 first so the vehicle has its own marker, not a cluster.
     */
    private void click(String vid) {
        zoomIn();
        activity.onMarkerClick(marker(vid));
        idle(100);
    }

    private void region(String country) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso(country);
    }

    private ListView list() {
        return activity.findViewById(android.R.id.list);
    }

    private Spinner spinner(int id) {
        return activity.findViewById(id);
    }

    private void select(int id, String value) {
        // getPosition gives -1 for a missing label; the idle lets the spinner's posted selection
        // callback run.
        spinner(id).setSelection(((ArrayAdapter<String>) spinner(id).getAdapter()).getPosition(value));
        idle(100);
    }

    private void edit(String from, String to) throws Exception {
        // Replaces every match in the file; if from is absent the file stays as it was, with no
        // error.
        Files.writeString(dataFile.toPath(), Files.readString(dataFile.toPath()).replace(from, to));
    }

    /** Whether the view is shown once the menus' slide animations have ended. */
    private boolean shownAfterSlides(int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return shown(id);
    }

    private boolean shown(int id) {
        // Checks only the view's own visibility, unlike View.isShown, which also needs its parents
        // visible.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int icon(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /**
     * Uses the JVM's default time zone, so the expected times follow the machine running the test.
     */
    private static String time(long millis) {
        return new SimpleDateFormat("dd/MM/yy-HH:mm:ss").format(millis);
    }
}
