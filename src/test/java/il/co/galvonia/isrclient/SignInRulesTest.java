/*
 * Robolectric tests of the order in which the change-password, sign-up and choose-organization
 * sections check their input. Each click clears old toasts and returns the one it raised. Every
 * step fills in one more field and expects the next check's message, so fields left empty show
 * that an earlier check runs first.
 */
package il.co.galvonia.isrclient;

import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SignInRulesTest extends AppTestBase {

    private String click(int id) {
        ShadowToast.reset();
        dialog().getView().findViewById(id).performClick();
        // Returns the toast raised by this click, read straight after it.
        return toast();
    }

    private boolean chooseOrganizationShows() {
        return runUntil(() -> section().equals("choose_organization_layout"));
    }

    private boolean northLoads() {
        // North's map is loaded when no section dialog remains and the title shows its six
        // vehicles.
        return runUntil(() -> dialog() == null && title().equals("Map (6)"));
    }

    /** Change-password checks in the code's order: email missing or illegal, password missing or short, confirmation missing or different, old password missing. */
    @Test
    public void changePasswordChecks() {
        // The flag alone opens the change-password section at launch; no user is needed for these
        // checks.
        prefs.edit().putBoolean("changePasswordRequired", true).commit();
        launch();
        int button = R.id.change_password_login_button;
        assertEquals(string(R.string.missing_email_message), click(button));
        type(R.id.change_password_email, "dana");
        // A text with no "@" part is refused as illegal, after the missing-email check.
        assertEquals(string(R.string.illegal_email_address), click(button));
        type(R.id.change_password_email, "dana@fleet.example");
        assertEquals(string(R.string.missing_primary_password_message), click(button));
        type(R.id.change_password_new_password, "abc12");
        // Five characters are refused as short and six pass, so the minimum length is six.
        assertEquals(string(R.string.short_password_message), click(button));
        type(R.id.change_password_new_password, "abc123");
        assertEquals(string(R.string.missing_confirm_password_message), click(button));
        type(R.id.change_password_confirm_password, "abc124");
        // "abc124" differs from "abc123" by one character, enough to fail the match check.
        assertEquals(string(R.string.different_primary_confirmed_passwords_message), click(button));
        type(R.id.change_password_confirm_password, "abc123");
        // The old password is checked last, after every new-password rule.
        assertEquals(string(R.string.missing_old_password_message), click(button));
    }

    /** Sign up checks the first and the last name before the email. */
    @Test
    public void signUpChecks() {
        launch();
        click(R.id.show_sign_up_button);
        // Each name must be filled in, first name then last name, before the email is checked.
        assertEquals(string(R.string.missing_first_name_message), click(R.id.sign_up_confirm_button));
        type(R.id.firstNameEditText, "Dana");
        assertEquals(string(R.string.missing_last_name_message), click(R.id.sign_up_confirm_button));
        type(R.id.lastNameEditText, "Levi");
        assertEquals(string(R.string.missing_email_message), click(R.id.sign_up_confirm_button));
    }

    /** newOrganizationSet: cancel without a saved organization, "All" and unlisted names are refused; a listed one loads; cancel then keeps it. */
    @Test
    public void newOrganizationSet() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8"));
        // Adds a real organization named "All" to the server data, so its refusal comes from the
        // name itself and not from a missing entry.
        data.getJSONArray("organizations").put(new JSONObject().put("name", "All").put("vehicles", new JSONArray()));
        Files.write(dataFile.toPath(), data.toString().getBytes("UTF-8"));
        // The user belongs to North and South, so "West" is unlisted for this user.
        prefs.edit().putString("uid", newUser(newEmail(), true, "North", "South")).commit();
        launch();
        assertTrue(chooseOrganizationShows());
        assertEquals(string(R.string.choose_organization_message), click(R.id.choose_organization_cancel_button));
        int confirm = R.id.choose_organization_confirm_button;
        type(R.id.choose_organization_organization_name, "All");
        assertEquals(string(R.string.organization_not_allowed_message), click(confirm));
        type(R.id.choose_organization_organization_name, "West");
        assertEquals(string(R.string.organization_not_allowed_message), click(confirm));
        type(R.id.choose_organization_organization_name, "North");
        // North is in the user's list, so confirming loads its map.
        click(confirm);
        assertTrue(northLoads());
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // Drawer position 7 opens choose organization again.
        drawer.performItemClick(drawer.getAdapter().getView(7, null, drawer), 7, 0);
        assertTrue(chooseOrganizationShows());
        click(R.id.choose_organization_cancel_button);
        assertTrue(northLoads());
        // Cancelling keeps the saved organization name.
        assertEquals("North", prefs.getString("organizationName", null));
    }
}
