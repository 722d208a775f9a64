/*
 * Robolectric tests that drive the map screen of MapsActivity through the helpers inherited from
 * AppTestBase. Each test launches, signs in to an organization, and then clicks drawer rows, the
 * address search, the layers list or the help menu. It then reads back the map's markers, camera
 * and type. Several tests end the activity with pause, stop and destroy and launch again, to show
 * that a choice was saved across starts. Marker reads go through titled or positions, which first
 * idle the main looper so that posted drawing work has run.
 */
package il.co.galvonia.isrclient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import il.co.galvonia.isrclient.il.co.galvonia.isrclient.UI.MapsActivity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapToolsJobsTest extends AppTestBase {

    /**
     * Address line that the FoundGeocoder shadow returns for any query; searchAddressFound finds
     * the home marker by this exact title.
     */
    private static final String HOME = "Herzl St 15, Haifa, Israel";

    /** The drawer unlocks once the map loads; without Play services a dialog opens the store and closes the app. */
    @Test
    public void start() {
        // Only create has run here, so the lock mode is read before the map has loaded and must
        // still be locked closed.
        controller = Robolectric.buildActivity(MapsActivity.class).create();
        activity = controller.get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
        // The remaining lifecycle steps let the map load; the drawer is expected to be unlocked
        // only after the login section appears.
        controller.start().postCreate(null).resume().visible();
        assertTrue(runUntil(() -> "login_section".equals(section())));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.LEFT));
        controller.pause().stop().destroy();
        // Removing the Play services package makes the next launch ask for an update instead of
        // showing the map.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        launch();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Google Play Services", shadowOf(update).getTitle());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(runUntil(activity::isFinishing));
        // The positive button must both finish the activity and start a store intent naming the
        // Play services package.
        assertEquals("market://details?id=com.google.android.gms", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** A user of several organizations picks one of the server's names at the start, and cancels a change from the drawer. */
    @Test
    public void chooseOrganization() {
        // The first user belongs to two organizations and north to one; the second user is only
        // used after the first record is deleted.
        String several = newUser(newEmail(), true, "North", "South"), north = newEmail();
        newUser(north, true, "North");
        // A saved uid skips the login dialog, and with two organizations the launch lands on the
        // choose-organization section.
        prefs.edit().putString("uid", several).commit();
        launch();
        assertTrue(runUntil(() -> "choose_organization_layout".equals(section())));
        AutoCompleteTextView name = dialog().getView().findViewById(R.id.choose_organization_organization_name);
        ListAdapter names = name.getAdapter();
        List<Object> suggested = new ArrayList<>();
        for (int i = 0; i < names.getCount(); i++)
            suggested.add(names.getItem(i));
        // The suggestions include "Empty", which this user was not given, so the list is not
        // limited to the user's own organizations.
        assertEquals(Arrays.asList("North", "South", "Empty"), suggested);
        // Cancelling before any organization is saved only toasts and leaves the section open.
        click(R.id.choose_organization_cancel_button);
        assertEquals(string(R.string.choose_organization_message), toast());
        // A name outside the user's organizations, such as "All", toasts the not-allowed message
        // and loads nothing.
        name.setText("All");
        click(R.id.choose_organization_confirm_button);
        assertEquals(string(R.string.organization_not_allowed_message), toast());
        name.setText("South");
        click(R.id.choose_organization_confirm_button);
        // The title carries the vehicle count, so "Map (4)" marks South's map as loaded.
        assertTrue(runUntil(() -> "Map (4)".equals(title())));
        drawerItem(7);
        assertTrue(runUntil(() -> "choose_organization_layout".equals(section())));
        click(R.id.choose_organization_cancel_button);
        // Once an organization is saved, cancelling a change from the drawer closes the section
        // and keeps South and its map.
        assertTrue(runUntil(() -> "".equals(section())));
        assertEquals("Map (4)", title());
        assertEquals("South", ((TextView) drawerRow(0).findViewById(R.id.organization)).getText().toString());
        // After the first user's record is deleted, the relaunch is expected at the login section
        // rather than the map.
        FirebaseDatabase.getInstance().getReference("users/" + several).setValue(null, null);
        controller.pause().stop().destroy();
        launch();
        assertTrue(runUntil(() -> "login_section".equals(section())));
        type(R.id.organization, north);
        type(R.id.password, "secret1");
        click(R.id.password_button);
        assertTrue(runUntil(() -> "Map (6)".equals(title())));
        // Signed in with a single organization, the drawer lists nine rows.
        assertEquals(9, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
        drawerItem(0);
        // Drawer item 0 is expected to leave no section open, checked after a short idle.
        idle(300);
        assertEquals("", section());
    }

    /** An address searched from the keyboard moves the map to a home marker titled with it. */
    @Test
    @Config(shadows = FoundGeocoder.class)
    public void searchAddressFound() {
        // Runs under the FoundGeocoder shadow from this test's Config, so every query resolves to
        // HOME.
        launchSignedIn("South");
        activity.findViewById(R.id.open_search_address_layout_button).performClick();
        EditText address = activity.findViewById(R.id.searchAddressText);
        address.setText("herzl 15 haifa");
        // The keyboard's search action, not the search button, starts the lookup here.
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The answer comes back through a listener, so the test waits until a marker titled HOME
        // exists.
        assertTrue(runUntil(() -> titled().stream().anyMatch(m -> HOME.equals(m.getTitle()))));
        Marker home = titled().stream().filter(m -> HOME.equals(m.getTitle())).findFirst().get();
        assertEquals(R.drawable.home, home.getIcon().resourceId);
        // The camera target equals the marker's position, which shows the map moved to the found
        // place; the search layout is then hidden.
        assertEquals(home.getPosition(), map().getCameraPosition().target);
        assertEquals(View.GONE, activity.findViewById(R.id.searchAddressLayout).getVisibility());
    }

    /** The search button asks for an address when none is typed, and says so when none is found. */
    @Test
    public void searchAddressEmptyOrNotFound() {
        launchSignedIn("South");
        activity.findViewById(R.id.open_search_address_layout_button).performClick();
        // With the field empty, a click only toasts the enter-address message.
        activity.findViewById(R.id.search_address_button).performClick();
        assertEquals(string(R.string.enterAddressMessage), toast());
        ((EditText) activity.findViewById(R.id.searchAddressText)).setText("Nowhere 0");
        activity.findViewById(R.id.search_address_button).performClick();
        // This test has no FoundGeocoder shadow, so "Nowhere 0" finds nothing and the test waits
        // for the not-found toast.
        assertTrue(runUntil(() -> string(R.string.addressNotFoundMessage).equals(toast())));
    }

    /** The layers list sets hybrid, terrain or normal; the choice returns at the next start. */
    @Test
    public void mapType() {
        launchSignedIn("South");
        // Opening the layers button shows the list; each pick hides it again.
        activity.findViewById(R.id.map_types_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapTypes_list_view).getVisibility());
        // Row 1 selects hybrid, row 2 terrain and row 0 normal.
        layerRow(1).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map().getMapType());
        assertEquals(View.GONE, activity.findViewById(R.id.mapTypes_list_view).getVisibility());
        // Terrain is picked just before the activity is destroyed, so the relaunch shows whether
        // the type was saved.
        layerRow(2).performClick();
        controller.pause().stop().destroy();
        launch();
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map().getMapType());
        // The saved row is also shown checked, not only applied to the map.
        assertTrue(((CheckedTextView) layerRow(2)).isChecked());
        layerRow(0).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map().getMapType());
    }

    /** The cluster row's text and box toggle clustering, saved; off with 300 vehicles asks first, with "don't ask again". */
    @Test
    public void clusterToggle() throws Exception {
        // Adds an organization named Big with 300 vehicles to the data file before launch, so
        // clustering has enough markers to group.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), UTF_8));
        JSONArray vehicles = new JSONArray();
        // Each vehicle sits 1e-4 degrees north of the one before at the same longitude. For
        // example, V299 is at 32.0299, so all 300 lie within 0.03 degrees and cluster to fewer
        // than 300 titled markers.
        for (int i = 0; i < 300; i++)
            vehicles.put(new JSONObject().put("vid", "V" + i).put("lat", 32 + i * 1e-4).put("lon", 34.8).put("speed", 1)
                    .put("trackState", new JSONObject().put("trackStateName", "Up")));
        data.getJSONArray("organizations").put(new JSONObject().put("name", "Big").put("vehicles", vehicles));
        Files.write(dataFile.toPath(), data.toString().getBytes(UTF_8));
        launchSignedIn("Big");
        assertEquals("Map (300)", title());
        assertTrue(titled().size() < 300);
        // Clicking the row's text also toggles the setting; turning clustering off with 300
        // vehicles opens a question first.
        drawerRow(7).findViewById(R.id.clusterVehiclesRowText).performClick();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Ticking the prompt's check box is the "don't ask again" choice that the last toggle
        // relies on.
        ask.findViewById(R.id.md_promptCheckbox).performClick();
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        // After confirming, every vehicle has its own titled marker.
        assertEquals(300, titled().size());
        CheckBox box = drawerRow(7).findViewById(R.id.clusterVehiclesCheckBox);
        assertFalse(box.isChecked());
        // Turning clustering back on groups the markers again without any dialog.
        box.performClick();
        assertTrue(box.isChecked() && titled().size() < 300);
        box.performClick();
        // The latest dialog is still the earlier one, so turning clustering off again asked
        // nothing after "don't ask again".
        assertSame(ask, ShadowDialog.getLatestDialog());
        assertEquals(300, titled().size());
    }

    /** The names row redraws the markers with name labels, saved for the next start. */
    @Test
    public void vehicleNamesToggle() {
        launchSignedIn("South");
        // South's four markers start without name labels.
        assertNamed(false);
        // Both the row's check box and its text toggle the labels.
        drawerRow(8).findViewById(R.id.showTracksCheckBox).performClick();
        assertNamed(true);
        // Destroying and relaunching shows that the label choice was saved.
        controller.pause().stop().destroy();
        launch();
        assertTrue(runUntil(() -> "Map (4)".equals(title())));
        assertNamed(true);
        drawerRow(8).findViewById(R.id.rowText).performClick();
        assertNamed(false);
        // At zoom 3 the four vehicles collapse into a single marker position.
        map().moveCamera(CameraUpdateFactory.zoomTo(3));
        List<LatLng> clusters = positions();
        assertEquals(1, clusters.size());
        drawerRow(8).findViewById(R.id.rowText).performClick();
        // Toggling labels on a clustered map redraws the markers but leaves the cluster positions
        // unchanged.
        assertEquals(clusters, positions());
    }

    /** The drawer's help menu opens the help and about sections; about shows the version and a privacy-policy link. */
    @Test
    public void helpAndAbout() {
        launchSignedIn("South");
        // Drawer item 6 opens the about/help menu.
        drawerItem(6);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.aboutHelpMenu).getVisibility());
        ListView menu = activity.findViewById(R.id.aboutHelpList);
        // Menu position 0 opens help and position 1 opens about.
        menu.performItemClick(null, 0, 0);
        assertTrue(runUntil(() -> "help_section".equals(section())));
        // Pressing back on the help section's dialog closes it before the menu is opened again.
        dialog().getDialog().onBackPressed();
        drawerItem(6);
        menu.performItemClick(null, 1, 0);
        assertTrue(runUntil(() -> "about_section".equals(section())));
        assertEquals("Version 1.0", ((TextView) dialog().getView().findViewById(R.id.aboutSectionAppVersion)).getText().toString());
        TextView policy = dialog().getView().findViewById(R.id.aboutSectionPrivatePolicy);
        // The policy text must hold a URLSpan and use LinkMovementMethod, so the link is both
        // present and clickable.
        assertEquals("https://example.com/privacy", ((Spanned) policy.getText()).getSpans(0, policy.length(), URLSpan.class)[0].getURL());
        assertTrue(policy.getMovementMethod() instanceof LinkMovementMethod);
    }

    /** A geocoder that finds every address at one place. */
    @Implements(Geocoder.class)
    public static class FoundGeocoder {
        /**
         * Replaces the listener form of getFromLocationName. It ignores the name and max and calls
         * the listener at once with one address, titled HOME, at fixed coordinates.
         */
        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, HOME);
            address.setLatitude(32.8191);
            address.setLongitude(34.9983);
            listener.onGeocode(Collections.singletonList(address));
        }
    }

    /**
     * Requires exactly four titled markers. A named marker is drawn from a bitmap with no resource
     * id and an unnamed one from a resource, so each marker must match the expected state.
     */
    private void assertNamed(boolean named) {
        List<Marker> markers = titled();
        assertEquals(4, markers.size());
        for (Marker marker : markers)
            assertEquals(named, marker.getIcon().bitmap != null && marker.getIcon().resourceId == 0);
    }

    /**
     * Clicks a view inside the current section's dialog view, so a section must be showing.
     */
    private void click(int id) {
        dialog().getView().findViewById(id).performClick();
    }

    /** The drawer's row at the position, scrolled into view as a finger would, so rows scrolled out are reused. */
    private View drawerRow(int position) {
        ListView list = activity.findViewById(R.id.left_drawer);
        // Scrolls 100 pixels at a time, at most 20 steps each way, until the position is visible.
        // getChildAt needs the index relative to the first visible row: position 8 with row 3
        // first visible is child 5.
        for (int i = 0; i < 20 && position > list.getLastVisiblePosition(); i++)
            list.scrollListBy(100);
        for (int i = 0; i < 20 && position < list.getFirstVisiblePosition(); i++)
            list.scrollListBy(-100);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Builds the row afresh from the adapter with no recycled view, so the result doesn't depend
     * on which rows the list has laid out.
     */
    private View layerRow(int position) {
        ListView list = activity.findViewById(R.id.mapTypes_list_view);
        return list.getAdapter().getView(position, null, list);
    }

    /** The markers with a title, once the main looper has rendered them. */
    private List<Marker> titled() {
        shadowOf(Looper.getMainLooper()).idle();
        return map().getMarkers().stream().filter(m -> m.getTitle() != null).collect(Collectors.toList());
    }

    /** The positions of all markers, once the main looper has rendered them. */
    private List<LatLng> positions() {
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike titled, keeps every marker whether titled or not, so grouped markers count too.
        return map().getMarkers().stream().map(Marker::getPosition).collect(Collectors.toList());
    }
}
