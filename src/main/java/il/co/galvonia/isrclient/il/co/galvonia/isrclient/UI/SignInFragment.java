/*
 * Runs a sign-in dialog that shows exactly one of many panels at a time: login, sign-up, change
 * password, choose organization, waiting, close prompt, and several error and info screens. The
 * static dialogType picks the first panel when the view is built. One TextWatcher copies typed
 * text into shared string fields, and the click handlers validate those fields before calling
 * Firebase Authentication to sign in, sign up, change or reset a password. Once a user is known,
 * the code reads that user's record under "users" in Firebase Realtime Database, creating it if
 * absent. It keeps listening until the record shows an activated user with organizations, then
 * hands that user to the host and closes. The stored "uid" preference decides which of these two
 * paths onAttach takes.
 */
package il.co.galvonia.isrclient.il.co.galvonia.isrclient.UI;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import il.co.galvonia.isrclient.R;
import il.co.galvonia.isrclient.Utils.Utils;
import il.co.galvonia.isrclient.il.co.galvonia.isrclient.dataEntities.User;

import java.util.ArrayList;

/**
 * Acts as the single click listener for every button and the single TextWatcher for every input
 * field. onClick tells buttons apart by view id, and afterTextChanged tells fields apart by
 * comparing Editables.
 */
public class SignInFragment extends DialogFragment implements View.OnClickListener, TextWatcher {

    /**
     * Host callback, set in onAttach only when the context implements the interface (otherwise
     * onAttach throws). It is cleared in onDetach, so callbacks that arrive after detach find it
     * null.
     */
    private OnFragmentInteractionListener mListener;

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;

    private ProgressDialog mProgressDialog;

    /**
     * Makes the auth-state listener handle a signed-in user only once, because that listener can
     * fire repeatedly for the same session. signOutUser resets it so the next sign-in is handled
     * again.
     */
    private boolean signInHandled = false;

    private DatabaseReference myFirebaseRef;
    private DatabaseReference usersRef;
    /**
     * Reference to the current user's record, which valueChangeEventListener is attached to.
     * onAttach sets it for a stored uid, and handleUserSignIn or saveUserDataToFireBase set it
     * after a sign-in. onDetach uses it to remove the listener.
     */
    private DatabaseReference newUser;

    private SharedPreferences sharedPref;
    /**
     * Shared editor used by saveStringPref, which commits each key as soon as it is put.
     */
    private SharedPreferences.Editor editor;

    private LinearLayout mainLayout;
    private RelativeLayout waitingForOrganizationSection;
    private RelativeLayout completeSignUpSection;
    private RelativeLayout chooseOrganizationSection;
    private RelativeLayout serverErrorSection;
    private RelativeLayout helpSection;
    private RelativeLayout aboutSection;
    private RelativeLayout confirmCloseSection;

    private LinearLayout loginSection;
    private EditText loginEmail;
    private EditText loginPassword;
    private TextView resetPassword;

    private LinearLayout changePasswordSection;
    private EditText changePasswordEmail;
    private EditText changePasswordOldPassword;
    private EditText changePasswordNewPassword;
    private EditText changePasswordConfirmPassword;

    private LinearLayout signUpSection;
    private EditText signUpFirstName;
    private EditText signUpLastName;
    private EditText signUpEmail;
    private EditText signUpPassword;
    private EditText signUpConfirmPassword;

    private AutoCompleteTextView chooseOrganizationNewOrganization;

    private ArrayList<String> organizationNames;
    private ChooseOrganizationAdapter<String> adapter;

    /**
     * These hold the latest text of their fields and stay null until the user types into one.
     * Typing and then clearing a field leaves "" rather than null. email, password and
     * passwordConfirm are shared by the login, change-password and sign-up panels, so the field
     * edited last wins. For example, typing in the login email and then in the sign-up email
     * leaves the sign-up value.
     */
    private String firstName;
    private String lastName;
    private String email;
    private String password;
    private String passwordConfirm;
    private String organizationName;
    private String oldPassword;

    private ConstraintLayout serverIsDownSection;
    private ConstraintLayout isrCredentialsErrorLayout;

    private boolean changePasswordRequired;

    public static final int RC_GOOGLE_LOGIN = 1;
    public final static int RC_GOOGLE_LOGIN_ERROR = 2;
    public final static int RC_GOOGLE_LOGIN_SUCCESS = 3;

    /**
     * Panel ids, passed to showSection and used as dialogType values. CONFIRM_CLOSE_APP is private
     * because only the back-key handler inside this class opens that panel.
     */
    public final static int SHOW_LOGIN = 1;
    public final static int SHOW_WAITING = 2;
    public final static int SHOW_WAITING_NO_ORGANIZATION = 3;
    private final static int CONFIRM_CLOSE_APP = 4;
    public final static int CHANGE_PASSWORD_SECTION = 5;
    public final static int CHOOSE_ORGANIZATION = 6;
    public final static int SERVER_ERROR = 7;
    public final static int HELP = 8;
    public final static int ABOUT = 9;
    public final static int SHOW_ISR_CREDENTIALS_ERROR = 10;
    public final static int SERVER_IS_DOWN = 11;

    /**
     * Static, so it is shared by every instance of this fragment. onCreateView reads it to choose
     * the first panel, onAttach reads it to decide whether to listen to the stored user's record,
     * and the back-key handler reads it to let HELP and ABOUT close normally.
     */
    public static int dialogType;

    /**
     * Starts at 0, which matches no panel id, so the first showSection call on a new instance is
     * never skipped by the same-section check.
     */
    private int currentSection;
    /**
     * The panel to return to when the close prompt is cancelled. It is set only by the back-key
     * handler.
     */
    private int lastSection;

    /**
     * Message codes for showToast. They only need to be distinct from one another inside its
     * switch, and they share numbers with the panel ids without conflict because the two sets are
     * never mixed.
     */
    private final static int WRONG_PASSWORD_LENGTH = 1;
    private final static int MISSING_PRIMARY_PASSWORD_LENGTH = 2;
    private final static int MISSING_CONFIRM_PASSWORD_LENGTH = 3;
    private final static int DIFFERENT_PRIMARY_CONFIRMED_PASSWORDS = 4;
    private final static int MISSING_EMAIL = 5;
    private final static int ILLEGAL_EMAIL_PATTERN = 6;
    private final static int MISSING_FIRST_NAME = 7;
    private final static int MISSING_LAST_NAME = 8;
    private final static int PASSWORD_RESET_SUCCESS = 9;
    private final static int PASSWORD_RESET_FAILED = 17;
    private final static int PASSWORD_CHANGED = 10;
    private final static int MISSING_ORGANIZATION_NAME = 11;
    private final static int MISSING_OLD_PASSWORD = 12;
    private final static int EMAIL_IN_USE = 13;
    private final static int USER_NOT_EXIST = 14;
    private final static int INVALID_PASSWORD = 15;
    private final static int ORGANIZATION_NOT_ALLOWED = 16;

    private TextView versionNumber;
    private TextView aboutSectionPrivatePolicy;

    /**
     * Shows arbitrary text, such as a Firebase exception message, in the same centred long toast
     * layout that showToast uses. It relies on getContext(), so it needs the fragment to still be
     * attached.
     */
    private void showStringInputToast(String message) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_toast_layout, null);
        Toast toast = new Toast(getContext());
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        TextView text = (TextView) layout.findViewById(R.id.toastMessage);
        text.setText(message);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Binds every view, registers this fragment as the watcher of each input and the listener of
     * each button, shows the panel named by dialogType, and installs the back-key handler.
     * onAttach has already run by now, so mListener and the Firebase references are set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);

        // A tap outside the dialog does not dismiss it. Leaving therefore goes through the panel
        // buttons or the back-key handler below.
        getDialog().setCanceledOnTouchOutside(false);

        mainLayout = (LinearLayout) view.findViewById(R.id.main_layout);

        loginSection = (LinearLayout) view.findViewById(R.id.login_section);
        // The login email field is the view with id organization. Its text is stored in the shared
        // email field.
        loginEmail = (EditText) view.findViewById(R.id.organization);
        loginEmail.addTextChangedListener(this);
        loginPassword = (EditText) view.findViewById(R.id.password);
        loginPassword.addTextChangedListener(this);
        Button emailPasswordButton = (Button) view.findViewById(R.id.password_button);
        emailPasswordButton.setOnClickListener(this);
        resetPassword = (TextView) view.findViewById(R.id.login_reset_password);
        resetPassword.setOnClickListener(this);
        view.findViewById(R.id.change_password_reset_password).setOnClickListener(this);

        changePasswordSection = (LinearLayout) view.findViewById(R.id.login_change_password_section);
        changePasswordEmail = (EditText) view.findViewById(R.id.change_password_email);
        changePasswordEmail.addTextChangedListener(this);
        changePasswordOldPassword = (EditText) view.findViewById(R.id.change_password_old_password);
        changePasswordOldPassword.addTextChangedListener(this);
        changePasswordNewPassword = (EditText) view.findViewById(R.id.change_password_new_password);
        changePasswordNewPassword.addTextChangedListener(this);
        changePasswordConfirmPassword = (EditText) view.findViewById(R.id.change_password_confirm_password);
        changePasswordConfirmPassword.addTextChangedListener(this);
        Button changePasswordButton = (Button) view.findViewById(R.id.change_password_login_button);
        changePasswordButton.setOnClickListener(this);


        Button showSignUpSectionButton = (Button) view.findViewById(R.id.show_sign_up_button);
        showSignUpSectionButton.setOnClickListener(this);
        Button googleLoginButton = (Button) view.findViewById(R.id.google_button);
        googleLoginButton.setOnClickListener(this);
        // The Google button is registered but hidden. onClick has no case for its id, so a click
        // on it would fall to the default branch and do nothing.
        googleLoginButton.setVisibility(View.GONE);

        signUpSection = (LinearLayout) view.findViewById(R.id.sign_up_section);
        signUpFirstName = (EditText) view.findViewById(R.id.firstNameEditText);
        signUpFirstName.addTextChangedListener(this);
        signUpLastName = (EditText) view.findViewById(R.id.lastNameEditText);
        signUpLastName.addTextChangedListener(this);
        signUpEmail = (EditText) view.findViewById(R.id.sign_up_email);
        signUpEmail.addTextChangedListener(this);
        signUpPassword = (EditText) view.findViewById(R.id.sign_up_password);
        signUpPassword.addTextChangedListener(this);
        signUpConfirmPassword = (EditText) view.findViewById(R.id.sign_up_confirm_password);
        signUpConfirmPassword.addTextChangedListener(this);
        Button signUpButton = (Button) view.findViewById(R.id.sign_up_confirm_button);
        signUpButton.setOnClickListener(this);
        Button showLoginSectionButton = (Button) view.findViewById(R.id.show_login_button);
        showLoginSectionButton.setOnClickListener(this);

        completeSignUpSection = (RelativeLayout) view.findViewById(R.id.waiting_for_Sign_up_complete_layout);

        waitingForOrganizationSection = (RelativeLayout) view.findViewById(R.id.waiting_for_organization_layout);


        confirmCloseSection = (RelativeLayout) view.findViewById(R.id.confirm_close_app_layout);
        Button confirmCloseSectionConfirmButton = (Button) view.findViewById(R.id.confirm_close_app_button);
        confirmCloseSectionConfirmButton.setOnClickListener(this);
        Button confirmCloseSectionCancelButton = (Button) view.findViewById(R.id.cancel_close_app_button);
        confirmCloseSectionCancelButton.setOnClickListener(this);

        serverErrorSection = (RelativeLayout) view.findViewById(R.id.server_error_section);
        Button serverErrorCloseAppButton = (Button) view.findViewById(R.id.server_error_close_app_button);
        serverErrorCloseAppButton.setOnClickListener(this);
        Button serverErrorRetryButton = (Button) view.findViewById(R.id.server_error_retry_button);
        serverErrorRetryButton.setOnClickListener(this);
        Button serverErrorChooseOrganizationButton = (Button) view.findViewById(R.id.server_error_choose_organization_button);
        serverErrorChooseOrganizationButton.setOnClickListener(this);
        // The cast assumes the host is a MapsActivity. On the server-error panel, the
        // choose-organization button is shown only when that host allows multiple organizations.
        if (mListener != null && ((MapsActivity) mListener).isMultipleOrganizationsAllowed ())
            serverErrorChooseOrganizationButton.setVisibility(View.VISIBLE);

        chooseOrganizationSection = (RelativeLayout) view.findViewById(R.id.choose_organization_layout);
        chooseOrganizationNewOrganization = (AutoCompleteTextView) view.findViewById(R.id.choose_organization_organization_name);
        chooseOrganizationNewOrganization.addTextChangedListener(this);
        organizationNames = new ArrayList<>();
        // The adapter starts over an empty list. showSection(CHOOSE_ORGANIZATION) refills it from
        // the host before the panel is shown.
        adapter = new ChooseOrganizationAdapter<String>(getActivity(), android.R.layout.select_dialog_item, organizationNames);
        // With a threshold of 1, suggestions appear after the first typed character.
        chooseOrganizationNewOrganization.setThreshold(1);
        chooseOrganizationNewOrganization.setAdapter(adapter);

        Button chooseOrganizationConfirmButton = (Button) view.findViewById(R.id.choose_organization_confirm_button);
        chooseOrganizationConfirmButton.setOnClickListener(this);
        Button chooseOrganizationCancelButton = (Button) view.findViewById(R.id.choose_organization_cancel_button);
        chooseOrganizationCancelButton.setOnClickListener(this);

        helpSection = (RelativeLayout) view.findViewById(R.id.help_section);
        aboutSection = (RelativeLayout) view.findViewById(R.id.about_section);
        versionNumber = (TextView) view.findViewById(R.id.aboutSectionAppVersion);
        aboutSectionPrivatePolicy = (TextView) view.findViewById(R.id.aboutSectionPrivatePolicy);

        isrCredentialsErrorLayout = (ConstraintLayout) view.findViewById(R.id.isr_credentials_error_layout);
        Button isrCredentialsErrorCloseButton = (Button) view.findViewById(R.id.isr_credentials_error_close_app_button);
        isrCredentialsErrorCloseButton.setOnClickListener(this);
        Button isrCredentialsErrorChooseOrganizationButton = (Button) view.findViewById(R.id.isr_credentials_error_choose_organization_button);
        isrCredentialsErrorChooseOrganizationButton.setOnClickListener(this);
        // This is the reverse of the server-error rule above: the credentials-error panel hides
        // its choose-organization button when the host does not allow multiple organizations.
        if (mListener != null && !((MapsActivity) mListener).isMultipleOrganizationsAllowed())
            isrCredentialsErrorChooseOrganizationButton.setVisibility(View.GONE);

        serverIsDownSection = (ConstraintLayout) view.findViewById(R.id.server_is_down_layout);
        Button serverIsDownButton = (Button) view.findViewById(R.id.server_is_down_close_app_button);
        serverIsDownButton.setOnClickListener(this);

        // Runs on every new view because currentSection is still 0 here. When dialogType is
        // SHOW_LOGIN, this also signs the current user out through showSection.
        showSection(dialogType);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-up event is acted on, so a single back press, which delivers both a
                // down and an up event, opens the prompt once.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    // Returning false leaves the back key to the dialog's default handling, so the
                    // help and about panels close without the confirm prompt.
                    if (SignInFragment.dialogType == SignInFragment.HELP || SignInFragment.dialogType == SignInFragment.ABOUT)
                        return false;
                    // The section is saved only when the prompt is not already showing. A second
                    // back press therefore cannot store CONFIRM_CLOSE_APP as the return target.
                    // Trace: login shown, back sets lastSection to SHOW_LOGIN; back again keeps
                    // SHOW_LOGIN; cancel then calls showSection(SHOW_LOGIN).
                    if (confirmCloseSection.getVisibility() != View.VISIBLE)
                        lastSection = currentSection;
                    showSection(CONFIRM_CLOSE_APP);
                    return true; // Capture onKey
                }
                return false; // Don't capture
            }
        });

        return view;
    }
    /**
     * Each case sets the dialog title and background, makes one panel VISIBLE and sets the other
     * eleven to GONE. An id with no case still becomes currentSection but changes no views. Extra
     * work happens in a few cases: ABOUT fills in the version text, CHOOSE_ORGANIZATION reloads
     * the names, and SHOW_LOGIN signs out.
     */
    private void showSection(int sectionToShow) {


        // Asking again for the panel already shown does nothing. For example, a second SHOW_LOGIN
        // does not sign out again, and a second CHOOSE_ORGANIZATION does not reload the names.
        if (currentSection == sectionToShow)
            return;


        currentSection = sectionToShow;
        switch (sectionToShow) {
            case SHOW_ISR_CREDENTIALS_ERROR:
                getDialog().setTitle(R.string.dialogTitleISRLoginCredentialsError);
                mainLayout.setBackgroundResource(R.color.dialog_background_login);

                loginSection.setVisibility(View.GONE);
                signUpSection.setVisibility(View.GONE);
                completeSignUpSection.setVisibility(View.GONE);
                confirmCloseSection.setVisibility(View.GONE);
                waitingForOrganizationSection.setVisibility(View.GONE);
                changePasswordSection.setVisibility(View.GONE);
                chooseOrganizationSection.setVisibility(View.GONE);
                serverErrorSection.setVisibility(View.GONE);
                helpSection.setVisibility(View.GONE);
                aboutSection.setVisibility(View.GONE);
                isrCredentialsErrorLayout.setVisibility(View.VISIBLE);
                serverIsDownSection.setVisibility(View.GONE);

                break;
            case SERVER_IS_DOWN:
                getDialog().setTitle(R.string.dialogTitleSeverIsDown);
                mainLayout.setBackgroundResource(R.color.dialog_background_login);

                loginSection.setVisibility(View.GONE);
                signUpSection.setVisibility(View.GONE);
                completeSignUpSection.setVisibility(View.GONE);
                waitingForOrganizationSection.setVisibility(View.GONE);
                confirmCloseSection.setVisibility(View.GONE);
                changePasswordSection.setVisibility(View.GONE);
                chooseOrganizationSection.setVisibility(View.GONE);
                serverErrorSection.setVisibility(View.GONE);
                helpSection.setVisibility(View.GONE);
                aboutSection.setVisibility(View.GONE);
                isrCredentialsErrorLayout.setVisibility(View.GONE);
                serverIsDownSection.setVisibility(View.VISIBLE);

                break;
            case ABOUT:
                getDialog().setTitle(R.string.about);
                mainLayout.setBackgroundResource(R.color.colorPrimary);

                loginSection.setVisibility(View.GONE);
                signUpSection.setVisibility(View.GONE);
                completeSignUpSection.setVisibility(View.GONE);
                waitingForOrganizationSection.setVisibility(View.GONE);
                confirmCloseSection.setVisibility(View.GONE);
                serverErrorSection.setVisibility(View.GONE);
                changePasswordSection.setVisibility(View.GONE);
                chooseOrganizationSection.setVisibility(View.GONE);
                helpSection.setVisibility(View.GONE);

                // If the package lookup fails, version stays "", and the label shows the version
                // title followed by a single space.
                String version = "";
                try {
                    version = getActivity().getApplicationContext().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                versionNumber.setText(getResources().getString(R.string.about_section_version_title) + " " + version);
                // This makes links inside the privacy-policy text respond to taps.
                aboutSectionPrivatePolicy.setMovementMethod(LinkMovementMethod.getInstance());
                aboutSection.setVisibility(View.VISIBLE);
                isrCredentialsErrorLayout.setVisibility(View.GONE);
                serverIsDownSection.setVisibility(View.GONE);
                break;
            case HELP:
                getDialog().setTitle(R.string.help);
                mainLayout.setBackgroundResource(R.color.dialog_background_login);

                loginSection.setVisibility(View.GONE);
                signUpSection.setVisibility(View.GONE);
                completeSignUpSection.setVisibility(View.GONE);
                waitingForOrganizationSection.setVisibility(View.GONE);
                confirmCloseSection.setVisibility(View.GONE);
                serverErrorSection.setVisibility(View.GONE);
                changePasswordSection.setVisibility(View.GONE);
                chooseOrganizationSection.setVisibility(View.GONE);
                helpSection.setVisibility(View.VISIBLE);
                aboutSection.setVisibility(View.GONE);
                isrCredentialsErrorLayout.setVisibility(View.GONE);
                serverIsDownSection.setVisibility(View.GONE);

                break;
            case CHOOSE_ORGANIZATION:
                getDialog().setTitle(R.string.dialogTitleChooseOrganization);
                mainLayout.setBackgroundResource(R.color.dialog_background_login);

                loginSection.setVisibility(View.GONE);
                signUpSection.setVisibility(View.GONE);
                completeSignUpSection.setVisibility(View.GONE);
                waitingForOrganizationSection.setVisibility(View.GONE);
                confirmCloseSection.setVisibility(View.GONE);
                serverErrorSection.setVisibility(View.GONE);
                changePasswordSection.setVisibility(View.GONE);
                chooseOrganizationSection.setVisibility(View.VISIBLE);
                helpSection.setVisibility(View.GONE);
                aboutSection.setVisibility(View.GONE);
                isrCredentialsErrorLayout.setVisibility(View.GONE);

                // The field is pointed at the host's list, which newOrganizationSet later checks
                // typed names against. The adapter is cleared and refilled from that list so the
                // suggestions match it. An exception while refilling is only printed, which can
                // leave the suggestions empty.
                if (mListener != null) {
                    organizationNames = mListener.getOrganizationNames();
                    adapter.clear();
                    try {
                        adapter.addAll(organizationNames);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) { e. printStackTrace(); }

                }

                serverIsDownSection.setVisibility(View.GONE);

                break;
            case SERVER_ERROR:
                getDialog().setTitle(R.string.dialogTitleSeverError);
                mainLayout.setBackgroundResource(R.color.dialog_background_login);

                loginSection.setVisibility(View.GONE);
                signUpSection.setVisibility(View.GONE);
                completeSignUpSection.setVisibility(View.GONE);
                waitingForOrganizationSection.setVisibility(View.GONE);
                confirmCloseSection.setVisibility(View.GONE);
                changePasswordSection.setVisibility(View.GONE);
                chooseOrganizationSection.setVisibility(View.GONE);
                serverErrorSection.setVisibility(View.VISIBLE);
                helpSection.setVisibility(View.GONE);
                aboutSection.setVisibility(View.GONE);
                isrCredentialsErrorLayout.setVisibility(View.GONE);
                serverIsDownSection.setVisibility(View.GONE);

                break;
            case CHANGE_PASSWORD_SECTION:
                getDialog().setTitle(R.string.dialogTitleChangePassword);
                mainLayout.setBackgroundResource(R.color.dialog_background_login);

                loginSection.setVisibility(View.GONE);
                signUpSection.setVisibility(View.GONE);
                completeSignUpSection.setVisibility(View.GONE);
                waitingForOrganizationSection.setVisibility(View.GONE);
                confirmCloseSection.setVisibility(View.GONE);
                changePasswordSection.setVisibility(View.VISIBLE);
                chooseOrganizationSection.setVisibility(View.GONE);
                serverErrorSection.setVisibility(View.GONE);
                helpSection.setVisibility(View.GONE);
                aboutSection.setVisibility(View.GONE);
                isrCredentialsErrorLayout.setVisibility(View.GONE);
                serverIsDownSection.setVisibility(View.GONE);

                break;
            case CONFIRM_CLOSE_APP:
                getDialog().setTitle(R.string.dialogTitleConfirmCloseApp);
                mainLayout.setBackgroundResource(R.color.dialog_background_login);

                loginSection.setVisibility(View.GONE);
                signUpSection.setVisibility(View.GONE);
                completeSignUpSection.setVisibility(View.GONE);
                waitingForOrganizationSection.setVisibility(View.GONE);
                confirmCloseSection.setVisibility(View.VISIBLE);
                changePasswordSection.setVisibility(View.GONE);
                chooseOrganizationSection.setVisibility(View.GONE);
                serverErrorSection.setVisibility(View.GONE);
                helpSection.setVisibility(View.GONE);
                aboutSection.setVisibility(View.GONE);
                isrCredentialsErrorLayout.setVisibility(View.GONE);
                serverIsDownSection.setVisibility(View.GONE);

                break;
            case SHOW_WAITING:
                getDialog().setTitle(R.string.dialogTitleCompleteSignUp);
                mainLayout.setBackgroundResource(R.color.lightBlue);

                loginSection.setVisibility(View.GONE);
                signUpSection.setVisibility(View.GONE);
                completeSignUpSection.setVisibility(View.VISIBLE);
                confirmCloseSection.setVisibility(View.GONE);
                waitingForOrganizationSection.setVisibility(View.GONE);
                changePasswordSection.setVisibility(View.GONE);
                chooseOrganizationSection.setVisibility(View.GONE);
                serverErrorSection.setVisibility(View.GONE);
                helpSection.setVisibility(View.GONE);
                aboutSection.setVisibility(View.GONE);
                isrCredentialsErrorLayout.setVisibility(View.GONE);
                serverIsDownSection.setVisibility(View.GONE);

                break;
            case SHOW_WAITING_NO_ORGANIZATION:
                getDialog().setTitle(R.string.dialogTitleCompleteSignUp);
                mainLayout.setBackgroundResource(R.color.lightBlue);

                loginSection.setVisibility(View.GONE);
                signUpSection.setVisibility(View.GONE);
                completeSignUpSection.setVisibility(View.GONE);
                confirmCloseSection.setVisibility(View.GONE);
                waitingForOrganizationSection.setVisibility(View.VISIBLE);
                changePasswordSection.setVisibility(View.GONE);
                chooseOrganizationSection.setVisibility(View.GONE);
                serverErrorSection.setVisibility(View.GONE);
                helpSection.setVisibility(View.GONE);
                aboutSection.setVisibility(View.GONE);
                isrCredentialsErrorLayout.setVisibility(View.GONE);
                serverIsDownSection.setVisibility(View.GONE);

                break;
            case SHOW_LOGIN:
                getDialog().setTitle(R.string.dialogTitleLogin);
                mainLayout.setBackgroundResource(R.color.dialog_background_login);

                // Gives the login email field focus before the panel is shown.
                loginEmail.requestFocus();

                loginSection.setVisibility(View.VISIBLE);
                signUpSection.setVisibility(View.GONE);
                completeSignUpSection.setVisibility(View.GONE);
                confirmCloseSection.setVisibility(View.GONE);
                waitingForOrganizationSection.setVisibility(View.GONE);
                changePasswordSection.setVisibility(View.GONE);
                chooseOrganizationSection.setVisibility(View.GONE);
                serverErrorSection.setVisibility(View.GONE);
                helpSection.setVisibility(View.GONE);
                aboutSection.setVisibility(View.GONE);
                isrCredentialsErrorLayout.setVisibility(View.GONE);
                serverIsDownSection.setVisibility(View.GONE);
                // Showing login always ends the Firebase session and clears signInHandled. A later
                // sign-in from this panel is then handled by the auth-state listener again.
                signOutUser();

                break;
        }
    }
    /**
     * Creates the database and auth references that the other methods use. It then branches on the
     * stored uid, and only after that checks that the host implements the callback interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        myFirebaseRef = FirebaseDatabase.getInstance().getReference();
        usersRef = myFirebaseRef.child("users");
        mAuth = FirebaseAuth.getInstance();

        // the saved uid is "" until a user has signed in; without it we wait for the auth state,
        // otherwise we listen to the stored user's record.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sharedPref.edit();
        final String signedInUserId = sharedPref.getString("uid", "");
        if ("".equalsIgnoreCase(signedInUserId)) {
            // Firebase calls this listener when it is added and on each later sign-in or sign-out.
            // signInHandled limits it to one handleUserSignIn call per session.
            mAuthListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                final FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                if (firebaseUser != null && !signInHandled) {
                    // User is signed in
                    handleUserSignIn(firebaseUser);

                    signInHandled = true;

                } else {
                    // User is signed out
                    Utils.log("user signed out");
                }

                }
            };
            mAuth.removeAuthStateListener(mAuthListener);
            mAuth.addAuthStateListener(mAuthListener);
        } else if (!"".equalsIgnoreCase(signedInUserId)) {
            // The info, error and choose-organization dialogs skip the record listener. A change
            // to the user's record therefore cannot make processUserUpdateData dismiss them or
            // switch their panel.
            if (dialogType != SERVER_ERROR && dialogType != ABOUT && dialogType != HELP && dialogType != SHOW_ISR_CREDENTIALS_ERROR && dialogType != SERVER_IS_DOWN && dialogType != CHOOSE_ORGANIZATION) {
                newUser = usersRef.child(signedInUserId);
                // valueChangeEventListener is a single final object, so removing it before adding
                // it keeps at most one registration on this reference when onAttach runs again.
                newUser.removeEventListener(valueChangeEventListener);
                newUser.addValueEventListener(valueChangeEventListener);
            }
        }



        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // This is thrown after the Firebase listeners above have been registered.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Reads the user's record once. If it exists, the uid is saved, newUser is set and the
     * snapshot goes through processUserUpdateData. This path does not attach the persistent record
     * listener. If the record is missing, saveUserDataToFireBase creates it.
     */
    private void handleUserSignIn(final FirebaseUser firebaseUser) {
        // Hides the progress dialog shown by the login or sign-up attempt that led to this
        // sign-in.
        hideProgressDialog();
        usersRef.child(firebaseUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // if needed - add the user to the DB
                if (dataSnapshot.getValue() != null) {
                    newUser = usersRef.child(firebaseUser.getUid());
                    saveStringPref("uid", firebaseUser.getUid());
                    getUserDetails(dataSnapshot);
                } else
                    saveUserDataToFireBase(firebaseUser);
            }

            // A cancelled read does nothing, so the dialog stays on its current panel.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onDetach() {
        // Both listeners are removed so Firebase callbacks stop once there is no host, and the
        // progress dialog's window goes with it. mListener is null from here on.
        super.onDetach();
        mListener = null;
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        if (newUser != null)
            newUser.removeEventListener(valueChangeEventListener);
        if (mAuthListener != null)
            mAuth.removeAuthStateListener(mAuthListener);
    }

    /**
     * The host's side of the dialog. It receives the activated user, the chosen organization (or
     * "cancel"), and the retry, close and choose-organization requests, and it supplies the
     * organization names for the chooser.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called with stateOpen true once an activated user with at least one organization is
         * found.
         */
        void setCurrentUser(User user, boolean stateOpen);

        /**
         * Receives either a trimmed name from the host's own list or the literal "cancel". See
         * newOrganizationSet.
         */
        void setOrganizationName(String name);

        void retryServerRequest();

        void closeApp();

        void openChooseOrganization();

        ArrayList<String> getOrganizationNames();
    }

    /**
     * Before onAttach, mAuth is null, so this only clears the flag.
     */
    public void signOutUser() {
        signInHandled = false;
        if (mAuth != null)
            mAuth.signOut();
    }

    /**
     * Close buttons on four different panels share one branch that asks the host to close the app
     * and then dismisses the dialog. The sign-up and login toggles change visibility directly
     * instead of going through showSection.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //regular log in
            case R.id.password_button:
                processEmailPasswordLogin();
                break;
            case R.id.change_password_reset_password:
            case R.id.login_reset_password:
                resetPassword();
                break;
            case R.id.change_password_login_button:
                changePassword();
                break;
            //end regular log in
            case R.id.confirm_close_app_button:
            case R.id.server_is_down_close_app_button:
            case R.id.server_error_close_app_button:
            case R.id.isr_credentials_error_close_app_button:
                // Uses mListener directly, so this branch relies on the fragment still being
                // attached.
                mListener.closeApp();
                dismiss();
                break;
            case R.id.choose_organization_cancel_button:
                newOrganizationSet(false);
                break;
            case R.id.choose_organization_confirm_button:
                newOrganizationSet(true);
                break;
            case R.id.server_error_retry_button:
                mListener.retryServerRequest();
                dismiss();
                break;
            case R.id.cancel_close_app_button:
                // Returns to the panel saved by the back-key handler. If that was SHOW_LOGIN, the
                // user is signed out again as part of showing it.
                showSection(lastSection);
                break;
            case R.id.server_error_choose_organization_button:
            case R.id.isr_credentials_error_choose_organization_button:
                mListener.openChooseOrganization();
                break;
            //Sign Up
            case R.id.show_sign_up_button:
                // currentSection stays SHOW_LOGIN while sign-up is visible. A back press followed
                // by cancel therefore returns to the login panel, not to sign-up. Text already
                // typed into the shared email and password fields is kept.
                getDialog().setTitle(R.string.dialogTitleSignUp);
                loginSection.setVisibility(View.GONE);
                signUpSection.setVisibility(View.VISIBLE);
                signUpFirstName.requestFocus();
                break;
            case R.id.sign_up_confirm_button:
                processEmailPasswordSignUp();
                break;
            //end Sign up
            //Go To Login
            case R.id.show_login_button:
                getDialog().setTitle(R.string.dialogTitleLogin);
                loginSection.setVisibility(View.VISIBLE);
                signUpSection.setVisibility(View.GONE);
                break;
            //end Go To Login
            default:
                break;
        }
    }
    /**
     * Confirm with a typed name: the name must be in organizationNames and must not be any casing
     * of "all". A match sends the trimmed name to the host and dismisses. Otherwise a not-allowed
     * toast shows and the dialog stays. Cancel, or confirm with nothing ever typed, falls to the
     * saved "organizationName" preference. If that preference is "", a choose-organization toast
     * shows; otherwise the host gets "cancel" and the dialog closes.
     */
    private void newOrganizationSet(boolean changeOrganization) {
        boolean organizationNameExists = false;
        if (changeOrganization && organizationName != null) {
            // contains is exact and case-sensitive, and it is checked before trimming. With names
            // ["North","South"], typing "south" or "South " is refused. A field typed into and
            // then cleared gives "", which is also refused unless the list holds "".
            if (organizationNames.contains(organizationName) && !"All".equalsIgnoreCase(organizationName) && !"all".equalsIgnoreCase(organizationName)) {
                organizationNameExists = true;
            } else {
                showToast(ORGANIZATION_NOT_ALLOWED);
                return;
            }
        }
        if (organizationNameExists) {
            mListener.setOrganizationName(organizationName.trim());
            dismiss();
            return;
        } else {
            String savedOrganizationName = sharedPref.getString("organizationName", "");
            if ("".equalsIgnoreCase(savedOrganizationName)) {
                showToast(MISSING_ORGANIZATION_NAME);
            }
            else {
                mListener.setOrganizationName("cancel");
                dismiss();
                return;

            }
        }
    }
    /**
     * Checks run in this order: email format and new-password length (through password), then the
     * confirmation match, then that an old password was typed. Then the user is re-authenticated
     * with the old password, and only after that succeeds is the new one set.
     */
    private void changePassword() {
        if (!isBasicEmailPasswordValid()) {
            return;
        }

        if (!isPasswordsMatches())
            return;

        // Only a field that was never typed into is null here. A cleared field holds "" and passes
        // this check.
        if (oldPassword == null) {
            showToast(MISSING_OLD_PASSWORD);
            return;
        }
        showProgressDialog();
        // A successful sign-in here changes the auth state. An auth-state listener registered in
        // onAttach, if there is one, sees it too.
        mAuth.signInWithEmailAndPassword(email, oldPassword)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (!task.isSuccessful()) {
                            hideProgressDialog();
                            showToast(INVALID_PASSWORD);
                            return;
                        }
                        // The current user is the one just signed in with the old password. If
                        // updatePassword fails, the progress dialog is hidden but no message is
                        // shown.
                        mAuth.getCurrentUser().updatePassword(password)
                                .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        hideProgressDialog();
                                        if (task.isSuccessful())
                                            showToast(PASSWORD_CHANGED);
                                    }
                                });
                    }
                });
    }
    /**
     * Both reset links route here. The address is the shared email field, so it is whichever email
     * input was edited last. Unlike sign-in, this requires no password.
     */
    private void resetPassword() {
        if (email == null) {
            showToast(MISSING_EMAIL);
            return;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showToast(ILLEGAL_EMAIL_PATTERN);
            return;
        }
        showProgressDialog();
        mAuth.sendPasswordResetEmail(email)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            hideProgressDialog();
                            showToast(PASSWORD_RESET_SUCCESS);
                        } else {
                            hideProgressDialog();
                            showToast(PASSWORD_RESET_FAILED);
                        }
                    }
                });
    }
    /**
     * Checks first name, then last name, then email and password, then the confirmation match,
     * stopping at the first failure with its toast. Success shows nothing here. The auth-state
     * listener that follows up exists only when onAttach found no stored uid.
     */
    private void processEmailPasswordSignUp() {
        if (firstName == null || firstName.length() < 1) {
            showToast(MISSING_FIRST_NAME);
            return;
        } else if (lastName == null || lastName.length() < 1) {
            showToast(MISSING_LAST_NAME);
            return;
        } else if (!isBasicEmailPasswordValid()) {
            return;
        }
        if (!isPasswordsMatches())
            return;
        showProgressDialog();
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {

                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // If sign up fails because the email is taken, display a message to the user.
                        if (!task.isSuccessful() && task.getException() instanceof FirebaseAuthUserCollisionException) {
                            hideProgressDialog();
                            showToast(EMAIL_IN_USE);
                        } else if (!task.isSuccessful()) {
                            hideProgressDialog();
                            // Any other failure shows Firebase's own exception message, unchanged.
                            showStringInputToast(task.getException().getMessage());
                        }
                        // If sign up succeeds the auth state listener will be notified and the user object is set up
                        // in the listener.
                    }
                });
    }
    /**
     * A confirmation never typed gives the missing toast. A cleared one ("") is not null, so it
     * gets the mismatch toast instead. The comparison is exact, so "abc123" against "ABC123"
     * fails.
     */
    private boolean isPasswordsMatches() {

        if (passwordConfirm == null) {
            showToast(MISSING_CONFIRM_PASSWORD_LENGTH);
            return false;
        } else if (!passwordConfirm.equals(password)) {
            showToast(DIFFERENT_PRIMARY_CONFIRMED_PASSWORDS);
            return false;
        }
        return true;
    }
    /**
     * Points newUser at the uid's record and saves the uid first. It then writes a User built from
     * the sign-up fields and the stored region. The region falls back to "IL" when the key is
     * absent or holds "".
     */
    private void saveUserDataToFireBase(final FirebaseUser firebaseUser) {
        newUser = usersRef.child(firebaseUser.getUid());
        saveStringPref("uid", firebaseUser.getUid());
        String savedRegionString = sharedPref.getString("userRegion", "IL");
        if ("".equalsIgnoreCase(savedRegionString))
            savedRegionString = "IL";

        // firstName, lastName and email come from the shared fields. They can be null when the
        // user did not just fill in the sign-up panel.
        User newUserData = new User(firstName, lastName, false, email, savedRegionString);
        try {
            showProgressDialog();
            newUser.setValue(newUserData, new DatabaseReference.CompletionListener() {

                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    hideProgressDialog();
                    if (databaseError == null) {
                        saveStringPref("firstName", firstName);
                        saveStringPref("lastName", lastName);


                        // After a successful write, the record listener is attached so that later
                        // changes to this record reach processUserUpdateData. Removing it first
                        // keeps one registration.
                        newUser.removeEventListener(valueChangeEventListener);
                        newUser.addValueEventListener(valueChangeEventListener);
                        // if user registered via google, we can get details from db:
                        if (firebaseUser.getProviderData().size() > 0 && firebaseUser.getProviderData().contains("google"))
                            newUser.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    getUserDetails(dataSnapshot);
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                    } else {
                        Utils.log("failed to save user information. UID: " + firebaseUser.getUid());
                    }
                }
            });
        } catch (DatabaseException e) {
            hideProgressDialog();
            Crashlytics.log(Log.ERROR, "il.co.galvonia.isrclient", "DatabaseException caught when trying to read data from Firebase in SignInFragment saveUserDataToFireBase");
            Crashlytics.logException(e);
        }
    }
    /**
     * Validates the shared email and password, then signs in. Only failures are handled here, each
     * with its own toast. On success the progress dialog stays until handleUserSignIn hides it.
     */
    private void processEmailPasswordLogin() {
        if (!isBasicEmailPasswordValid()) {
            return;
        } else if (password.length() < 6) {
            showToast(WRONG_PASSWORD_LENGTH);
            return;
        }
        showProgressDialog();
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {

                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Utils.log("signInWithEmail:onComplete:" + task.isSuccessful());
                        if (!task.isSuccessful()) {
                            // Sign in failed
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                hideProgressDialog();
                                showToast(INVALID_PASSWORD);
                            } else if (task.getException() instanceof FirebaseAuthInvalidUserException) {
                                hideProgressDialog();
                                showToast(USER_NOT_EXIST);
                            } else {
                                hideProgressDialog();
                                showStringInputToast(task.getException().getMessage());
                            }
                        }
                    }
                });
    }

    private boolean isBasicEmailPasswordValid() {
        if (email == null) {
            showToast(MISSING_EMAIL);
            return false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showToast(ILLEGAL_EMAIL_PATTERN);
            return false;
        } else if (password == null || password.length() < 1) {
            showToast(MISSING_PRIMARY_PASSWORD_LENGTH);
            return false;
        } else if (password.length() < 6) {
            showToast(WRONG_PASSWORD_LENGTH);
            return false;
        }
        return true;
    }

    /**
     * commit writes synchronously on the calling thread, and its boolean result is not used.
     */
    private void saveStringPref(String key, String stringValue) {
        editor.putString(key, stringValue).commit();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing
    }

    /**
     * The branches are tried top to bottom. The first field whose Editable hash code equals that
     * of s receives the new text, stored untrimmed. Text from a field with no branch here is
     * ignored.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // sign in section
        if (loginEmail.getText().hashCode() == s.hashCode()) {
            email = s.toString();
        } else if (loginPassword.getText().hashCode() == s.hashCode()) {
            password = s.toString();
        // change password section
        } else if (changePasswordEmail.getText().hashCode() == s.hashCode()) {
            email = s.toString();
        } else if (changePasswordOldPassword.getText().hashCode() == s.hashCode()) {
            oldPassword = s.toString();
        } else if (changePasswordNewPassword.getText().hashCode() == s.hashCode()) {
            password = s.toString();
        } else if (changePasswordConfirmPassword.getText().hashCode() == s.hashCode()) {
            passwordConfirm = s.toString();
            // sign up section
        } else if (signUpEmail.getText().hashCode() == s.hashCode()) {
            email = s.toString();
        } else if (signUpPassword.getText().hashCode() == s.hashCode()) {
            password = s.toString();
        } else if (signUpConfirmPassword.getText().hashCode() == s.hashCode()) {
            passwordConfirm = s.toString();
        } else if (signUpFirstName.getText().hashCode() == s.hashCode()) {
            firstName = s.toString();
        } else if (signUpLastName.getText().hashCode() == s.hashCode()) {
            lastName = s.toString();
        } else if (chooseOrganizationNewOrganization.getText().hashCode() == s.hashCode()) {
            organizationName = s.toString();
        }
    }

    /**
     * One final instance is used, so every add and remove call in this class refers to the same
     * listener object. onCancelled does nothing, so a cancelled listen leaves the current panel as
     * it is.
     */
    private final ValueEventListener valueChangeEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            processUserUpdateData(dataSnapshot);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Used when a snapshot was read once rather than through the persistent listener. It applies
     * the same rules.
     */
    private void getUserDetails(DataSnapshot dataSnapshot) {
        processUserUpdateData(dataSnapshot);
    }

    /**
     * An inactive user, or a record that no longer exists, gets the waiting section, unless
     * confirm close is showing, so the back-press prompt is not replaced. An active user with
     * organizations stops the listening, is handed to the host, and the dialog closes. An active
     * user without organizations gets the no-organization waiting section.
     */
    private void processUserUpdateData(DataSnapshot dataSnapshot) {
        try {
            // getValue throws DatabaseException when the stored data cannot be mapped to User. The
            // catch below logs it to Crashlytics and leaves the panel unchanged.
            User user = dataSnapshot.getValue(User.class);
            if (user == null || !user.isActivated()) {
                if (currentSection != CONFIRM_CLOSE_APP)
                    showSection(SHOW_WAITING);
            } else {
                if (user.getOrganizations() != null && user.getOrganizations().size() > 0) {
                    newUser.removeEventListener(valueChangeEventListener);
                    try {
                        // mListener is null after detach. The resulting exception is printed and
                        // the dialog is still dismissed.
                        mListener.setCurrentUser(user, true);
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }
                    dismiss();
                } else {
                    //need to add organization
                    showSection(SHOW_WAITING_NO_ORGANIZATION);
                }
            }
        } catch (DatabaseException e) {
            Crashlytics.log(Log.ERROR, "il.co.galvonia.isrclient", "DatabaseException caught when trying to read data from Firebase in SignInFragment processUserUpdateData");
            Crashlytics.logException(e);
        }
    }

    /**
     * Maps a message code to its string in a centred long toast. A code with no case leaves the
     * layout's own text and still shows the toast. Like showStringInputToast, it needs an attached
     * context.
     */
    private void showToast(int toastNumber){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_toast_layout, null);
        Toast toast = new Toast(getContext());
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        TextView text = (TextView) layout.findViewById(R.id.toastMessage);
        switch(toastNumber) {
            case WRONG_PASSWORD_LENGTH:
                text.setText(getResources().getString(R.string.short_password_message));
                break;
            case MISSING_PRIMARY_PASSWORD_LENGTH:
                text.setText(getResources().getString(R.string.missing_primary_password_message));
                break;
            case MISSING_CONFIRM_PASSWORD_LENGTH:
                text.setText(getResources().getString(R.string.missing_confirm_password_message));
                break;
            case DIFFERENT_PRIMARY_CONFIRMED_PASSWORDS:
                text.setText(getResources().getString(R.string.different_primary_confirmed_passwords_message));
                break;
            case MISSING_EMAIL:
                text.setText(getResources().getString(R.string.missing_email_message));
                break;
            case ILLEGAL_EMAIL_PATTERN:
                text.setText(getResources().getString(R.string.illegal_email_address));
                break;
            case MISSING_FIRST_NAME:
                text.setText(getResources().getString(R.string.missing_first_name_message));
                break;
            case MISSING_LAST_NAME:
                text.setText(getResources().getString(R.string.missing_last_name_message));
                break;
            case PASSWORD_RESET_SUCCESS:
                text.setText(getResources().getString(R.string.password_reset_sent_message));
                break;
            case PASSWORD_RESET_FAILED:
                text.setText(getResources().getString(R.string.password_reset_failed_message));
                break;
            case PASSWORD_CHANGED:
                text.setText(getResources().getString(R.string.password_changed_message));
                break;
            case MISSING_ORGANIZATION_NAME:
                text.setText(getResources().getString(R.string.choose_organization_message));
                break;
            case MISSING_OLD_PASSWORD:
                text.setText(getResources().getString(R.string.missing_old_password_message));
                break;
            case EMAIL_IN_USE:
                text.setText(getResources().getString(R.string.email_in_use));
                break;
            case USER_NOT_EXIST:
                text.setText(getResources().getString(R.string.email_address_not_exists));
                break;
            case INVALID_PASSWORD:
                text.setText(getResources().getString(R.string.invalid_password));
                break;
            case ORGANIZATION_NOT_ALLOWED:
                text.setText(getResources().getString(R.string.organization_not_allowed_message));
                break;
        }
        toast.setView(layout);
        toast.show();
    }

    /**
     * The dialog is created on the first call, using the context of that moment, and is reused
     * afterwards. Calling show on one already showing does not create a second dialog.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setIndeterminate(true);
        }
        mProgressDialog.show();
    }
    /**
     * hide keeps the dialog object for the next showProgressDialog. The window is released only by
     * dismiss in onDetach.
     */
    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.hide();
        }
    }
}
