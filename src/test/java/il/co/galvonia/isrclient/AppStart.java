/*
 * Launches MapsActivity once in the same setup the tests use and lets it settle. It then draws the
 * activity window, and any open dialog, into one bitmap. Along the way it reports the toolbar
 * title, each open dialog's title and the sections it shows.
 */
package il.co.galvonia.isrclient;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import il.co.galvonia.isrclient.il.co.galvonia.isrclient.UI.MapsActivity;
import isrserver.IsrDataServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app's launcher activity in Robolectric, its host here, against the ISR data
 * server replacement of stubs/ on 127.0.0.1, on a device with Google Play services installed.
 * It prints what the screen shows and writes target/screen.png.
 * Run it with: mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Started on port 0. The port actually used is read back with getPort() to build the URL.
        IsrDataServer server = IsrDataServer.start(0, new File("stubs/isr-data.json"));
        Application app = RuntimeEnvironment.getApplication();
        // The value is written with commit, before the activity is built, so it is already stored
        // when the app starts up.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("serverUrl", "http://127.0.0.1:" + server.getPort()).commit();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);

        AppCompatActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // About two seconds of running queued main-thread work and sleeping. This lets the server
        // replies, which arrive on other threads, post their results and be drawn.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("Toolbar title: " + activity.getSupportActionBar().getTitle());
        // createBitmap rejects a width or height of 0, which an unmeasured window would have, so
        // each is held at 1 or more.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // Dialogs have their own windows outside the activity's decor view, so each one is drawn
        // separately, centred on the screen image.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Skips fragments that are not dialogs, and dialog fragments whose dialog does not
            // exist.
            if (!(fragment instanceof DialogFragment) || ((DialogFragment) fragment).getDialog() == null)
                continue;
            View dialog = ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
            System.out.println("Dialog: " + ((DialogFragment) fragment).getDialog().getWindow().getAttributes().getTitle());
            printVisibleSections(fragment.getView());
            // save and restore keep each translation from moving the next dialog or later drawing.
            canvas.save();
            canvas.translate((bitmap.getWidth() - dialog.getWidth()) / 2f, (bitmap.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        // The stream closes even if compress fails. The target directory must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
        server.stop();
    }

    /** Prints the named sections of the dialog's main layout that are shown. */
    private static void printVisibleSections(View view) {
        ViewGroup main = view.findViewById(R.id.main_layout);
        // A view without main_layout prints nothing instead of failing.
        for (int i = 0; main != null && i < main.getChildCount(); i++) {
            View section = main.getChildAt(i);
            if (section.getVisibility() == View.VISIBLE && section.getId() != View.NO_ID)
                System.out.println("Dialog section shown: " + section.getResources().getResourceEntryName(section.getId()));
        }
    }
}
