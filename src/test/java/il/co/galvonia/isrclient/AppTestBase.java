/*
 * Base for tests that drive the whole app. Before each test, a fresh copy of the data file is
 * served on a free port and its URL is saved in the preferences, and Play services is registered
 * as installed. A test then calls launch or launchSignedIn. After each test, the activity is torn
 * down, the user is signed out and the server is stopped. The helpers run the main looper for real
 * time, or until a condition holds, and read the dialog, toasts and private fields to check the
 * screen.
 */
package il.co.galvonia.isrclient;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import il.co.galvonia.isrclient.il.co.galvonia.isrclient.UI.MapsActivity;
import il.co.galvonia.isrclient.il.co.galvonia.isrclient.UI.SignInFragment;
import isrserver.IsrDataServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as it joins itself: MapsActivity from its start, the stand-ins of stubs/, and the
 * ISR data server replacement on 127.0.0.1 with a copy of stubs/isr-data.json that a test may edit.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static, so it keeps counting across test instances and no two tests sign up the same email.
     */
    private static int accounts;
    protected IsrDataServer server;
    protected File dataFile;
    protected Application app;
    protected SharedPreferences prefs;
    protected ActivityController<MapsActivity> controller;
    protected MapsActivity activity;

    @Before
    public void startServer() throws IOException {
        dataFile = File.createTempFile("isr-data", ".json");
        // createTempFile has already created the file, so the copy needs REPLACE_EXISTING. Without
        // it, Files.copy throws FileAlreadyExistsException.
        Files.copy(new File("stubs/isr-data.json").toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = IsrDataServer.start(0, dataFile);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Uses commit rather than apply, so the URL is on disk before any launch reads it.
        prefs.edit().putString("serverUrl", "http://127.0.0.1:" + server.getPort()).commit();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
    }

    @After
    public void stopAll() {
        // controller is null when the test never launched. An activity that is already destroyed
        // must not be driven through its lifecycle again.
        if (controller != null && !activity.isDestroyed())
            controller.pause().stop().destroy();
        FirebaseAuth.getInstance().signOut();
        // Lets callbacks queued by the teardown and the sign-out run while the server is still up.
        idle(200);
        server.stop();
        dataFile.delete();
    }

    /** Starts the app and runs it until the map has loaded. */
    protected MapsActivity launch() {
        // setup takes the activity through create, start, postCreate, resume and visible, which is
        // a full first start.
        controller = Robolectric.buildActivity(MapsActivity.class).setup();
        activity = controller.get();
        idle(300);
        return activity;
    }

    /** Runs the main looper, with the server calls on their threads, for the given time. */
    protected void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // do-while runs the looper at least once, even for 0 ms.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds; false after 10 s. */
    protected boolean runUntil(BooleanSupplier condition) {
        // Each round runs the queued work before it checks, so a condition already met returns at
        // once without sleeping.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            sleep(20);
        }
        return false;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A new email, unused by any earlier test of this run. */
    protected static String newEmail() {
        return "user" + (++accounts) + "@fleet.example";
    }

    /**
     * Signs up an account with the password "secret1", signed out again, and writes its record as
     * an administrator would: activated or not, with the given organization names. Returns the uid.
     */
    protected String newUser(String email, boolean activated, String... organizations) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        // Read right after the call, so the sign-up must already have signed the account in.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Signs out so the app under test starts signed out. Only the uid links the app to this
        // account.
        FirebaseAuth.getInstance().signOut();
        Map<String, Object> record = new HashMap<>();
        record.put("firstName", "Dana");
        record.put("lastName", "Levi");
        record.put("email", email);
        record.put("region", "IL");
        record.put("activated", activated);
        // With no names, no "organizations" child is written, so the app reads it as null.
        if (organizations.length > 0)
            record.put("organizations", organizationsRecord(organizations));
        // No completion listener is passed. idle gives the write time to land before the app reads
        // it.
        FirebaseDatabase.getInstance().getReference("users/" + uid).setValue(record, null);
        idle(50);
        return uid;
    }

    protected static Map<String, Object> organizationsRecord(String... organizations) {
        Map<String, Object> map = new HashMap<>();
        // ("North", "South") gives {org0: {name: North}, org1: {name: South}}.
        for (int i = 0; i < organizations.length; i++) {
            Map<String, Object> organization = new HashMap<>();
            organization.put("name", organizations[i]);
            map.put("org" + i, organization);
        }
        return map;
    }

    /** Starts the app as a user whose uid was saved at an earlier start, and waits for its vehicles. */
    protected MapsActivity launchSignedIn(String... organizations) {
        // The saved uid makes the app treat this user as one who signed in at an earlier start.
        prefs.edit().putString("uid", newUser(newEmail(), true, organizations)).commit();
        launch();
        // Waits for a title ending in a vehicle count of 1 or more, such as "Map (5)". "Map (0)"
        // does not match. The result is not checked.
        runUntil(() -> title().matches(".*\\([1-9]\\d*\\)"));
        return activity;
    }

    protected String title() {
        CharSequence title = activity.getSupportActionBar().getTitle();
        // A missing title reads as "", so callers can match it without a null check.
        return title == null ? "" : title.toString();
    }

    /** The sign-in dialog when it is open, else null. */
    protected SignInFragment dialog() {
        // A dismissed dialog fragment can still be listed, so only a dialog that is showing
        // counts.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof SignInFragment && ((SignInFragment) fragment).getDialog() != null
                    && ((SignInFragment) fragment).getDialog().isShowing())
                return (SignInFragment) fragment;
        return null;
    }

    /** The id name of the dialog's section that is shown, or "" when no dialog is open. */
    protected String section() {
        SignInFragment dialog = dialog();
        if (dialog == null || dialog.getView() == null)
            return "";
        // Only the first visible child that has an id is reported. Any later visible ones are
        // ignored.
        ViewGroup main = dialog.getView().findViewById(R.id.main_layout);
        for (int i = 0; i < main.getChildCount(); i++) {
            View child = main.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && child.getId() != View.NO_ID)
                return child.getResources().getResourceEntryName(child.getId());
        }
        return "";
    }

    /** The text of the latest toast, custom layout or plain. */
    protected static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null)
            return "";
        if (toast.getView() != null) {
            // A toast with a custom view carries its text in toastMessage. Otherwise the text
            // comes from the shadow.
            TextView text = toast.getView().findViewById(R.id.toastMessage);
            if (text != null)
                return text.getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Types text into a field of the sign-in dialog. */
    protected void type(int id, String text) {
        ((TextView) dialog().getView().findViewById(id)).setText(text);
    }

    /** Taps the drawer's item at the position. */
    protected void drawerItem(int position) {
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, position, 0);
        // idleFor moves the looper clock 100 ms ahead, so delayed posts run. idle(100) then gives
        // other threads real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        idle(100);
    }

    /** The map that the activity shows. */
    protected GoogleMap map() {
        return (GoogleMap) field(activity, "mMap");
    }

    /** Reads a private field, after setting it when a value is given. */
    static Object field(Object o, String name, Object... value) {
        try {
            // getDeclaredField searches only the object's own class. A field inherited from a
            // superclass is not found and fails the test.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            if (value.length > 0) f.set(o, value[0]);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }

    protected String string(int id) {
        return app.getString(id);
    }
}
