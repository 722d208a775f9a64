/*
 * Checks the app's behaviour around errors, panels and the activity lifecycle. Each test starts
 * the app through AppTestBase. It then stops the server, edits the served data file or drives the
 * activity controller, and waits until the title, the dialog section or the visible panels show
 * the expected result. Removing a vehicle from the file before a reload proves that the data was
 * fetched again rather than kept.
 */
package il.co.galvonia.isrclient;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import il.co.galvonia.isrclient.Utils.Utils;
import il.co.galvonia.isrclient.il.co.galvonia.isrclient.UI.MapsActivity;
import isrserver.IsrDataServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LifecycleJobsTest extends AppTestBase {

    /**
     * The order here is the order in which open() lists names, whatever order the panels were
     * opened in.
     */
    private static final int[] PANELS = {R.id.rightSideMenu, R.id.aboutHelpMenu, R.id.tracksFilterMenu, R.id.vehicleInfo,
            R.id.searchAddressLayout, R.id.sendMessageLayout, R.id.mapTypes_list_view};

    /** A failed request opens the server error section; retry after a server restart reloads the vehicles. */
    @Test
    public void serverErrorRetry() throws Exception {
        prefs.edit().putString("organizationName", "North").commit();
        launchSignedIn("North", "South");
        // The port is kept so the restarted server answers at the URL already saved in the
        // preferences.
        int port = server.getPort();
        server.stop();
        assertTrue(runUntil(() -> section().equals("server_error_section")));
        assertTrue(button(R.id.server_error_choose_organization_button).isShown());
        // The data starts with six vehicles, so after the retry "Map (5)" can only come from a
        // fresh load.
        dropVehicle();
        server = IsrDataServer.start(port, dataFile);
        button(R.id.server_error_retry_button).performClick();
        assertTrue(runUntil(() -> title().equals("Map (5)") && dialog() == null));
    }

    /** An unknown organization opens the credentials error section: choose organization, then close. */
    @Test
    public void credentialsError() {
        // The saved organization is not among the user's, so the start ends in the credentials
        // error.
        prefs.edit().putString("organizationName", "Nowhere").putString("uid", newUser(newEmail(), true, "North", "South")).commit();
        launch();
        assertTrue(runUntil(() -> section().equals("isr_credentials_error_layout")));
        button(R.id.isr_credentials_error_choose_organization_button).performClick();
        assertTrue(runUntil(() -> section().equals("choose_organization_layout")));
        button(R.id.choose_organization_cancel_button).performClick();
        assertTrue(runUntil(() -> section().equals("isr_credentials_error_layout")));
        button(R.id.isr_credentials_error_close_app_button).performClick();
        assertTrue(activity.isFinishing());
    }

    /** The task the 30 s no-data timer runs (run at once here) opens the server error section; close ends the app. */
    @Test
    public void noDataServerErrorClose() throws Exception {
        launchSignedIn("North");
        // DataReceiveFailure is an inner class, so its constructor takes the MapsActivity as its
        // outer instance.
        Constructor<?> task = Class.forName(MapsActivity.class.getName() + "$DataReceiveFailure").getDeclaredConstructor(MapsActivity.class);
        task.setAccessible(true);
        ((TimerTask) task.newInstance(activity)).run();
        assertTrue(runUntil(() -> section().equals("server_error_section")));
        button(R.id.server_error_close_app_button).performClick();
        assertTrue(activity.isFinishing());
    }

    /** A map click closes all panels; the back key closes one at a time in the code's order, then ends the app. */
    @Test
    public void backKeyAndMapClickClosePanels() {
        launchSignedIn("North");
        GoogleMap[] map = new GoogleMap[1];
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        fragment.getMapAsync(m -> map[0] = m);
        idle(50);
        // Uses the first marker that has a title. Markers without a title are skipped.
        Marker marker = map[0].getMarkers().stream().filter(m -> m.getTitle() != null).findFirst().get();
        activity.onMarkerClick(marker);
        for (int id : new int[]{R.id.openSendMessageButton, R.id.map_types_button, R.id.open_search_address_layout_button})
            activity.findViewById(id).performClick();
        // Clicks on the three buttons plus the marker click leave these four panels open.
        assertEquals("vehicleInfo searchAddressLayout sendMessageLayout mapTypes_list_view", open());
        // One click on the map closes every panel at once.
        fragment.getView().performClick();
        assertEquals("", open());
        drawerItem(1);
        assertTrue(runUntil(() -> open().equals("rightSideMenu")));
        fragment.getView().performClick();
        assertEquals("", open());

        drawerItem(1);
        runUntil(() -> open().equals("rightSideMenu"));
        drawer().openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // A single back press leaves neither the drawer nor the side menu open. The title still
        // counts six vehicles.
        assertEquals("Map (6):", title() + ":" + open());
        drawerItem(6);
        activity.onBackPressed();
        assertEquals("", open());
        // By the next assertion, item 4 leaves tracksFilterMenu open.
        drawerItem(4);
        activity.findViewById(R.id.open_search_address_layout_button).performClick();
        activity.onMarkerClick(marker);
        drawer().openDrawer(GravityCompat.START, false);
        // Each back press closes one thing, in this order: tracksFilterMenu, vehicleInfo, the
        // drawer, then searchAddressLayout. One more press with nothing open ends the app.
        for (String left : new String[]{"tracksFilterMenu vehicleInfo searchAddressLayout drawer", "vehicleInfo searchAddressLayout drawer",
                "searchAddressLayout drawer", "searchAddressLayout", ""}) {
            assertEquals(left, open());
            activity.onBackPressed();
        }
        assertTrue(activity.isFinishing());
    }

    /** Leaving tells the server to unbind the user; coming back requests the vehicles again. */
    @Test
    public void stopDisconnectsResumeReloads() throws Exception {
        launchSignedIn("North");
        String uid = prefs.getString("uid", "");
        // Before leaving, the server recognises the uid.
        assertFalse(ask(uid).contains("No such user"));
        controller.pause().stop();
        assertTrue(runUntil(() -> ask(uid).contains("No such user")));
        dropVehicle();
        // The vehicle was dropped while the app was stopped, so seeing "Map (5)" shows that the
        // vehicles were requested again.
        controller.restart().resume();
        assertTrue(runUntil(() -> title().equals("Map (5)")));
    }

    /** An uncaught exception is logged to Crashlytics, then handed to the handler that was the default before. */
    @Test
    public void uncaughtExceptionReportedAndPassedOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passed = new ArrayList<>();
        // Installed before launch, so the app's handler takes this one as the handler it passes
        // exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed.add(e));
        try {
            launch();
            RuntimeException crash = new RuntimeException("crash");
            Thread thread = new Thread(() -> {
                throw crash;
            });
            thread.start();
            // The uncaught handler runs on the dying thread before it ends, so after join both
            // checks see the result.
            thread.join();
            assertEquals(List.of(crash), passed);
            assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(log -> log.throwable == crash));
        } finally {
            // Restores the handler so later tests run with the usual one.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    private View button(int id) {
        return dialog().getView().findViewById(id);
    }

    private DrawerLayout drawer() {
        return activity.findViewById(R.id.drawer_layout);
    }

    private String open() {
        // Moves the clock one second ahead so that drawer and panel animations finish before
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer().computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder names = new StringBuilder();
        for (int id : PANELS)
            if (activity.findViewById(id).getVisibility() == View.VISIBLE)
                names.append(app.getResources().getResourceEntryName(id)).append(' ');
        // The drawer always comes last, after the panels in PANELS order.
        return (names + (drawer().isDrawerOpen(GravityCompat.START) ? "drawer" : "")).trim();
    }

    private void dropVehicle() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), UTF_8));
        // Removes index 5 from the first organization's list, the sixth of six vehicles. The next
        // load then has one fewer.
        data.getJSONArray("organizations").getJSONObject(0).getJSONArray("vehicles").remove(5);
        Files.write(dataFile.toPath(), data.toString().getBytes(UTF_8));
    }

    private String ask(String uid) {
        try {
            // Queries the server directly. The reply contains "No such user" once the app has
            // unbound the uid.
            return Utils.readInputStream(new URL("http://127.0.0.1:" + server.getPort()
                    + "/ISRClientDataServer/services/getRecentVehicleChanged?userId=" + uid).openStream());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
