/*
 * Robolectric tests of the sign-in flow on MapsActivity: login, sign-up, password reset and
 * change, log out and the back key. Users are created with newUser before launch. The tests then
 * type into the shown section's dialog, click its buttons and wait for a toast, a named section or
 * the loaded map. The saved prefs decide where the next start opens, so tests set or blank uid and
 * changePasswordRequired before each restart.
 */
package il.co.galvonia.isrclient;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SignInJobsTest extends AppTestBase {

    private void click(int id) {
        // Clearing toasts first makes toast() report only what this click produced.
        ShadowToast.reset();
        dialog().getView().findViewById(id).performClick();
    }

    private boolean toastShows(int id) {
        // Compares against the latest toast, so it relies on click having cleared older ones.
        return runUntil(() -> toast().equals(string(id)));
    }

    private boolean shows(String section) {
        return runUntil(() -> section().equals(section));
    }

    private boolean vehiclesLoad() {
        // The map counts as loaded when no section dialog remains and the title shows the six
        // vehicles that North has.
        return runUntil(() -> dialog() == null && title().equals("Map (6)"));
    }

    private void login(String email, String password) {
        type(R.id.organization, email);
        type(R.id.password, password);
        click(R.id.password_button);
    }

    private void restart() {
        controller.pause().stop().destroy();
        launch();
    }

    private void back() {
        Dialog dialog = dialog().getDialog();
        // Sends both a down and an up event, as a real key press would, to the section's dialog
        // rather than to the activity.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Wrong password and unknown user toasts; the record decides the next step; a saved uid skips the dialog. */
    @Test
    public void signIn() {
        String waiting = newEmail(), noOrganization = newEmail(), north = newEmail();
        newUser(waiting, false);
        newUser(noOrganization, true);
        newUser(north, true, "North");
        launch();
        login(north, "wrong12");
        // A known email with the wrong password toasts invalid password; an unknown email toasts
        // that the address doesn't exist.
        assertTrue(toastShows(R.string.invalid_password));
        login(newEmail(), "secret1");
        assertTrue(toastShows(R.string.email_address_not_exists));
        login(waiting, "secret1");
        // An account not yet activated waits for sign-up to complete.
        assertTrue(shows("waiting_for_Sign_up_complete_layout"));
        // Blanking the saved uid makes the restart open the login section instead of the waiting
        // one.
        prefs.edit().putString("uid", "").commit();
        restart();
        login(noOrganization, "secret1");
        // An activated account with no organizations waits for an organization.
        assertTrue(shows("waiting_for_organization_layout"));
        prefs.edit().putString("uid", "").commit();
        restart();
        login(north, "secret1");
        assertTrue(vehiclesLoad());
        // Forgetting the dialogs shown so far lets the last check cover only the restart.
        ShadowDialog.reset();
        restart();
        assertTrue(vehiclesLoad());
        // With the uid saved, the restart reaches the map while showing only progress dialogs and
        // never the login dialog.
        assertTrue(ShadowDialog.getShownDialogs().stream().allMatch(d -> d instanceof ProgressDialog));
    }

    /** Email in use; the new record waits, also while removed, until an administrator activates it and gives it North. */
    @Test
    public void signUp() {
        String used = newEmail();
        newUser(used, false);
        launch();
        click(R.id.show_sign_up_button);
        type(R.id.firstNameEditText, "Dana");
        type(R.id.lastNameEditText, "Levi");
        type(R.id.sign_up_email, used);
        type(R.id.sign_up_password, "secret1");
        type(R.id.sign_up_confirm_password, "secret1");
        // All other fields are valid, so the only refusal is the email already in use.
        click(R.id.sign_up_confirm_button);
        assertTrue(toastShows(R.string.email_in_use));
        type(R.id.sign_up_email, newEmail());
        click(R.id.sign_up_confirm_button);
        assertTrue(shows("waiting_for_Sign_up_complete_layout"));
        // The sign-up saved the new uid, which locates the user's record.
        String user = "users/" + prefs.getString("uid", "");
        // Deleting the record keeps the waiting section; the short idle gives the screen time to
        // react before the check.
        FirebaseDatabase.getInstance().getReference(user).setValue(null, null);
        idle(100);
        assertEquals("waiting_for_Sign_up_complete_layout", section());
        // Setting activated moves on to waiting for an organization, and adding North then loads
        // its map.
        FirebaseDatabase.getInstance().getReference(user + "/activated").setValue(true, null);
        assertTrue(shows("waiting_for_organization_layout"));
        FirebaseDatabase.getInstance().getReference(user + "/organizations").setValue(organizationsRecord("North"), null);
        assertTrue(vehiclesLoad());
    }

    /** The reset links of login and change password: could not be sent (unknown email) or sent. */
    @Test
    public void resetPassword() {
        String email = newEmail();
        newUser(email, true);
        launch();
        // An unknown email can't be sent a reset link.
        type(R.id.organization, newEmail());
        click(R.id.login_reset_password);
        assertTrue(toastShows(R.string.password_reset_failed_message));
        type(R.id.organization, email);
        click(R.id.login_reset_password);
        assertTrue(toastShows(R.string.password_reset_sent_message));
        // The flag makes the restart open the change-password section, whose own reset link is
        // checked next.
        prefs.edit().putBoolean("changePasswordRequired", true).commit();
        restart();
        type(R.id.change_password_email, email);
        click(R.id.change_password_reset_password);
        assertTrue(toastShows(R.string.password_reset_sent_message));
    }

    /** The saved flag opens change password; a wrong old password is refused, the right one changes it. */
    @Test
    public void changePassword() {
        String email = newEmail();
        newUser(email, true, "North");
        prefs.edit().putBoolean("changePasswordRequired", true).commit();
        launch();
        assertEquals("login_change_password_section", section());
        type(R.id.change_password_email, email);
        type(R.id.change_password_old_password, "wrong12");
        type(R.id.change_password_new_password, "newpass1");
        type(R.id.change_password_confirm_password, "newpass1");
        click(R.id.change_password_login_button);
        // A wrong old password is refused even though both new passwords match.
        assertTrue(toastShows(R.string.invalid_password));
        type(R.id.change_password_old_password, "secret1");
        click(R.id.change_password_login_button);
        assertTrue(toastShows(R.string.password_changed_message));
        // Signing out and in again with the new password shows the change reached authentication.
        FirebaseAuth.getInstance().signOut();
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "newpass1").isSuccessful());
    }

    /** The drawer's log out clears the saved user, organization and filters and shows the login section. */
    @Test
    public void logOut() {
        launchSignedIn("North");
        prefs.edit().putString("selectedRegion", "North").putString("selectedType", "Taxi").commit();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // Position 5 is log out; its row view is built from the adapter and passed to
        // performItemClick.
        drawer.performItemClick(drawer.getAdapter().getView(5, null, drawer), 5, 0);
        assertTrue(shows("login_section"));
        assertEquals("Map", title());
        // Log out leaves uid as an empty string, removes organizationName and resets both filters
        // to the "all" title.
        assertEquals("", prefs.getString("uid", null));
        assertFalse(prefs.contains("organizationName"));
        assertEquals(string(R.string.all_title), prefs.getString("selectedRegion", null));
        assertEquals(string(R.string.all_title), prefs.getString("selectedType", null));
    }

    /** The back key asks to confirm; cancel returns to the section before, confirm closes the app. */
    @Test
    public void backKey() {
        launch();
        back();
        assertEquals("confirm_close_app_layout", section());
        // Cancel returns to the section that was shown before the back key.
        click(R.id.cancel_close_app_button);
        assertEquals("login_section", section());
        back();
        click(R.id.confirm_close_app_button);
        // Confirm finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
