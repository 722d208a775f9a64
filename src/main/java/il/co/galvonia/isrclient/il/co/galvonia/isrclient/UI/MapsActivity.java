/*
 * Runs the tracking client's map screen. It signs the user in through a dialog fragment and a
 * Firebase user record, loads the organization's vehicles from an HTTP data server, and shows them
 * as clustered markers, a filterable sorted list, search suggestions and a detail panel. A full
 * load goes GetAllVehicles → initVehicleList, which fills fullVehiclesList, builds the filter
 * spinners, then lets filterMarkersAndTrackList derive adapterVehicleList and the markers.
 * requestVehiclesUpdates then starts a chain of one-shot polls that updateVehicleList merges. The
 * flags loggedIn, chooseOrganizationDialogOpened and allVehiclesListRequested decide which results
 * are applied, and preferences keep user, organization, filters and map options.
 */
package il.co.galvonia.isrclient.il.co.galvonia.isrclient.UI;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.NetworkOnMainThreadException;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.wang.avi.AVLoadingIndicatorView;

import il.co.galvonia.isrclient.R;
import il.co.galvonia.isrclient.Utils.AlphanumComparator;
import il.co.galvonia.isrclient.Utils.CustomJSONArray;
import il.co.galvonia.isrclient.Utils.ExceptionHandler;
import il.co.galvonia.isrclient.Utils.Utils;
import il.co.galvonia.isrclient.Utils.map.icon.utils.IconGenerator;
import il.co.galvonia.isrclient.il.co.galvonia.isrclient.dataEntities.MyItem;
import il.co.galvonia.isrclient.il.co.galvonia.isrclient.dataEntities.Organization;
import il.co.galvonia.isrclient.il.co.galvonia.isrclient.dataEntities.User;
import il.co.galvonia.isrclient.il.co.galvonia.isrclient.dataEntities.VehiclesUpdateData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity that displays a map and markers showing the vehicles location.
 */
public class MapsActivity extends AppCompatActivity implements
        OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, View.OnClickListener, SignInFragment.OnFragmentInteractionListener, TextWatcher, AdapterView.OnItemSelectedListener {

    /**
     * Tag passed to Crashlytics with every error line logged here.
     */
    static final String TAG = "il.co.galvonia.isrclient";
    // the ISR data server; the setting "serverUrl" replaces this default
    private static String BASE_URL = "http://apps.tracker.example:51598";
    /**
     * Cluster items for the vehicles now on the map, kept in step with mClusterManager. Updates
     * find an item here by its title, and camera fitting reads every position from it. It is
     * cleared whenever markers are rebuilt.
     */
    List<MyItem> items = new ArrayList<>();
    /**
     * Maps each region to the set of its offices, and every set holds the all-title entry. The
     * all-title key maps to every office seen. For tracks (R1, O1), (R1, O2), (R2, O3) it holds R1
     * → {all, O1, O2}, R2 → {all, O3}, all → {all, O1, O2, O3}.
     */
    private final ConcurrentHashMap<String, HashSet<String>> regionsList = new ConcurrentHashMap<>();
    private GoogleMap mMap;
    /**
     * Connection of whichever of Login, GetAllVehicles, GetVehiclesUpdate or
     * RequestAllOrganizationsNames wrote it last; onStop disconnects it. Disconnect and
     * SendTextMessage keep their own local connections instead.
     */
    private HttpURLConnection conn;
    /**
     * Latest text of the message box, copied on every edit by afterTextChanged and read by
     * sendMessage and SendTextMessage.
     */
    private String messageContent;
    private TextView vehicleName;
    private RelativeLayout vehicleInfoLayout, sendMessageLayout;
    private LinearLayout searchAddressLayout, tracksListLayout, tracksFilterMenu, regionsSection, officesSection, trackTypeSection, aboutHelpLayout;
    /**
     * Result of the last updateVehicleList call, written by GetVehiclesUpdate on its worker thread
     * and read back in its onPostExecute.
     */
    private VehiclesUpdateData updatedData;
    private VehiclesListAdapter vehiclesListAdapter;
    /**
     * Vehicle shown in the detail panel, or null when none is. Polls replace it with the newest
     * JSON object for the same vid.
     */
    private JSONObject currentVehicle;
    private ListView vehiclesListView, mDrawerList, aboutHelpListView, mapTypesListView;
    private String userId, organizationName = "";
    /**
     * timer runs the one-shot server requests and is replaced after every cancel.
     * setDatafailureTimer fires the 30-second waiting timeout armed by showProgressDialog.
     */
    private Timer timer = new Timer(), setDatafailureTimer;
    private ClusterManager<MyItem> mClusterManager;
    private TextView vehicleAddress, vehicleSpeed, vehicleLastUpdateTime, vehicleInfoTaxiStateOrTemperatures,
            vehicleTaxiStateOrTemperatureLabel, vehicleAlertRegion, lastChangedTemperatureLabel, lastChangedTemperatureTime;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;
    /**
     * Vehicles that pass the current filters, sorted by vid. It is the list adapter's data, the
     * source of search suggestions and the count shown in the title.
     */
    private ArrayList<JSONObject> adapterVehicleList;
    private ConcurrentHashMap<JSONObject, Marker> vehiclesList;
    /**
     * Every vehicle of the current organization, unfiltered. It is null after a full clear,
     * rebuilt by initVehicleList and edited entry by entry by updateVehicleList.
     */
    private CustomJSONArray fullVehiclesList;
    private ArrayList<String> organizationsNames;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationDrawerAdapter navAdapter;
    /**
     * Set by setCurrentUser and setOrganizationName and cleared by logOut.
     * startRequestingVehicles, initVehicleList and updateVehicleList do nothing while it is false.
     */
    private boolean loggedIn = false;
    private SignInFragment signInFragment;
    private ProgressDialog mProgressDialog;
    private String[] navigationDrawerTitles;
    private ImageView icon, searchAddressButton;
    private ImageButton mapTypesChooseButton, openSearchAddressLayoutButton;
    private Animation slideUp, slideLeft, slideDown, slideRight, mapTypesSlideIn, mapTypesSlideOut, searchAddressSlideIn, searchAddressSlideOut;
    /**
     * chooseOrganizationDialogOpened holds back vehicle results while the organization chooser is
     * pending. shouldCluster is read by the renderer on every clustering pass.
     * dontShowShouldClusterConfirmation skips the disable-clustering question.
     */
    private boolean mapFocused = false, chooseOrganizationDialogOpened = false, showTracksNamesOnMap, allOrgsAllowed, shouldCluster, dontShowShouldClusterConfirmation;
    private AVLoadingIndicatorView avi;
    private EditText messageContentEditText, addressEditText;
    private View seperator6;
    String[] helpAboutValues = new String[2];
    private CameraUpdate cu;
    private Marker currentAddress;
    /**
     * Current filter choices, restored from preferences by initSelectedFiltersData. An empty
     * string makes shouldHideVehicle show every vehicle that has vehicleInfo.
     */
    String selectedRegion = "", selectedOffice = "";
    private Spinner regionsSpinner, officesSpinner, typeSpinner, trackStateSpinner;
    ArrayList<String> officesList;
    ArrayList<String> tempRegionsList;
    HashSet<String> typesList = new HashSet<>();
    String selectedType = "";
    /**
     * Set to this activity in onCreate and returned by getAppContext for toasts and the marker
     * icon generator.
     */
    private static Context mContext;
    HashSet<String> trackStateList = new HashSet<>();
    /**
     * Index into both the state spinner's array and R.array.track_states_names, so the two arrays
     * must list states in the same order. Position 0 means every state.
     */
    int selectedTrackState = 0;
    /**
     * A user object holding the current user details.
     */
    private User currentUser;
    private String userRegion;
    private String prevOrganizationName;
    /**
     * Codes of the toast messages shown to the user.
     */
    private static final int  NO_VEHICLES_FOUND = 1, NO_MESSAGE_ENTERED = 2, MESSAGE_NO_KNOWN_ORG = 3, MESSAGE_NO_VEHICLE = 4,
            LONG_MESSAGE = 5, MESSAGE_SENT = 6, MESSAGE_RECEIVED_IN_VEHICLE = 7, MESSAGE_NOT_RECEIVED_IN_VEHICLE = 8,
            ENTER_ADDRESS = 9, ADDRESS_NOT_FOUND = 10;

    /**
     * Region codes whose speeds are shown in miles per hour, loaded from
     * R.array.mph_country_codes.
     */
    private ArrayList<String> countryNames;

    private TracksSearchListAdapter mSearchViewAdapter;
    /**
     * Suggestion rows built by populateAdapter. onSuggestionClick reads the chosen vid from it, so
     * it must be the cursor the suggestions adapter currently shows.
     */
    private MatrixCursor cursor;

    // the maximum message length
    private static final double MAX_MESSAGE_LENGTH = 260;
    /**
     * True from requestAllVehicles until initVehicleList runs. While it is set,
     * requestVehiclesUpdates schedules nothing and GetVehiclesUpdate drops its result, so a late
     * update cannot mix into the full reload.
     */
    private boolean allVehiclesListRequested = false;
    ArrayAdapter<String> officesAdapter, typesAdapter, regionsAdapter, trackStateAdapter;

    /**
     * Attached to slideRight. Whatever view that animation runs on, its end hides
     * tracksListLayout, which is why showTrackListLayout slides other panels out with freshly
     * loaded animations.
     */
    private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            tracksListLayout.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Attached to slideDown, so the detail panel is gone once its slide-down ends.
     */
    private final Animation.AnimationListener vehicleInfoAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            vehicleInfoLayout.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Shared by mapTypesSlideOut and searchAddressSlideOut. The animation that finished tells
     * which of the two views to hide.
     */
    private final Animation.AnimationListener mapTypesAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            (animation == mapTypesSlideOut ? mapTypesListView : searchAddressLayout).setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        mContext = this;
        Utils.context = this;
        // Installed first, so uncaught exceptions on any thread go to ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        // Without working Google Play services, only the update dialog is shown. None of the
        // views, listeners or preferences below are set up, and every later callback depends on
        // this branch having run.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MapsActivity.this);

        if (resultCode != ConnectionResult.SUCCESS) {
            updateGoogleplay();
        } else {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            navigationDrawerTitles = getResources().getStringArray(R.array.navigation_drawer_titles);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setTitle(navigationDrawerTitles[2]);
            }

            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name) {

                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                }
            };
            // The drawer starts locked and without its indicator. onMapLoaded unlocks it and
            // enables the indicator once the map has loaded.
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            // Set DrawerToggle as the DrawerListener
            mDrawerLayout.setDrawerListener(mDrawerToggle);

            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            mDrawerToggle.syncState();

            mDrawerList = (ListView) findViewById(R.id.left_drawer);
            mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

            tracksListLayout = (LinearLayout) findViewById(R.id.rightSideMenu);
            vehiclesListView = (ListView) findViewById(android.R.id.list);
            slideLeft = AnimationUtils.loadAnimation(this, R.anim.slide_left);
            slideRight = AnimationUtils.loadAnimation(this, R.anim.slide_right);

            slideRight.setAnimationListener(animationListener);

            aboutHelpLayout = (LinearLayout) findViewById(R.id.aboutHelpMenu);
            aboutHelpListView = (ListView) findViewById(R.id.aboutHelpList);
            // Two fixed rows, help then about, whose positions the click listener below switches
            // on.
            helpAboutValues[0] = getResources().getString(R.string.help);
            helpAboutValues[1] = getResources().getString(R.string.about);
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<>(this,
                            R.layout.help_about_row, android.R.id.text1, helpAboutValues
                    );
            aboutHelpListView.setAdapter(adapter);
            aboutHelpListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View viewItem,
                                        int position, long id) {

                    // Both rows close the side panels, open a sign-in fragment dialog and put the
                    // list adapter back in map mode. Only the dialog type differs, 8 or 9.
                    switch (position) {
                        case 0: // help
                            if (aboutHelpLayout.getVisibility() == View.VISIBLE) {
                                aboutHelpLayout.setVisibility(View.GONE);
                                aboutHelpLayout.startAnimation(slideRight);
                            }
                            if (tracksListLayout.getVisibility() == View.VISIBLE) {
                                tracksListLayout.setVisibility(View.GONE);
                                tracksListLayout.startAnimation(slideRight);
                            }
                            openDialog(8);
                            setTitle(navigationDrawerTitles[2]);

                            if (vehiclesListAdapter != null) vehiclesListAdapter.setDataType(VehiclesListAdapter.MAP_VIEW);
                            break;
                        case 1: // about
                            if (aboutHelpLayout.getVisibility() == View.VISIBLE) {
                                aboutHelpLayout.setVisibility(View.GONE);
                                aboutHelpLayout.startAnimation(slideRight);
                            }
                            if (tracksListLayout.getVisibility() == View.VISIBLE) {
                                tracksListLayout.setVisibility(View.GONE);
                                tracksListLayout.startAnimation(slideRight);
                            }
                            openDialog(9);
                            setTitle(navigationDrawerTitles[2]);
                            if (vehiclesListAdapter != null) vehiclesListAdapter.setDataType(VehiclesListAdapter.MAP_VIEW);
                            break;
                    }
                }
            });

            tracksFilterMenu = (LinearLayout) findViewById(R.id.tracksFilterMenu);
            regionsSection = (LinearLayout) findViewById(R.id.regionsSection);
            officesSection = (LinearLayout) findViewById(R.id.officesSection);
            trackTypeSection = (LinearLayout) findViewById(R.id.trackTypeSection);

            regionsSpinner = (Spinner) findViewById(R.id.regionsSpinner);
            regionsSpinner.setOnItemSelectedListener(this);

            officesSpinner = (Spinner) findViewById(R.id.officesSpinner);
            officesSpinner.setOnItemSelectedListener(this);

            typeSpinner = (Spinner) findViewById(R.id.typeSpinner);

            typeSpinner.setOnItemSelectedListener(this);
            trackStateSpinner = (Spinner) findViewById(R.id.trackStateSpinner);
            trackStateSpinner.setOnItemSelectedListener(this);

            vehicleInfoLayout = (RelativeLayout) findViewById(R.id.vehicleInfo);
            // Tapping anywhere on the detail panel closes the message box.
            vehicleInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sendMessageLayout != null)
                        sendMessageLayout.setVisibility(View.GONE);
                }
            });

            slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
            slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);

            slideDown.setAnimationListener(vehicleInfoAnimationListener);

            icon = (ImageView) findViewById(R.id.vehicleIcon);
            vehicleName = (TextView) findViewById(R.id.vehicleName);
            vehicleLastUpdateTime = (TextView) findViewById(R.id.vehicleLastLocationUpdate);
            vehicleAddress = (TextView) findViewById(R.id.vehicleAddress);
            vehicleSpeed = (TextView) findViewById(R.id.vehicleSpeed);
            vehicleAlertRegion = (TextView) findViewById(R.id.vehicleAlertRegion);
            vehicleInfoTaxiStateOrTemperatures = (TextView) findViewById(R.id.vehicleInfoTaxiStateOrTemperatures);
            vehicleTaxiStateOrTemperatureLabel = (TextView) findViewById(R.id.vehicleTaxiStateOrTemperatureLabel);
            lastChangedTemperatureLabel = (TextView) findViewById(R.id.lastChangedTemperatureLabel);
            lastChangedTemperatureTime = (TextView) findViewById(R.id.lastChangedTemperatureTime);

            seperator6 = findViewById(R.id.seperator6);

            Button openSendMessageButton = (Button) findViewById(R.id.openSendMessageButton);
            openSendMessageButton.setOnClickListener(this);

            sendMessageLayout = (RelativeLayout) findViewById(R.id.sendMessageLayout);
            messageContentEditText = (EditText) findViewById(R.id.messageEditText);
            // The activity is the TextWatcher, keeping messageContent current for sendMessage.
            messageContentEditText.addTextChangedListener(this);
            Button sendMessageConfirmButton = (Button) findViewById(R.id.sendMessageConfirmButton);
            sendMessageConfirmButton.setOnClickListener(this);

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // Setup continues in onMapReady and then in onMapLoaded, which starts sign-in.
            mapFragment.getMapAsync(this);

            sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            editor = sharedPref.edit();
            // A saved server address replaces the default for every request built from BASE_URL.
            BASE_URL = sharedPref.getString("serverUrl", BASE_URL);
            organizationName = sharedPref.getString("organizationName", null);
            allOrgsAllowed = sharedPref.getBoolean("allOrganizationAllowed", false);
            showTracksNamesOnMap = sharedPref.getBoolean("showTracksNameOnMap", false);

            // The detected country is saved under userRegion. The Firebase user record in
            // onMapLoaded and the vehicle formatters reassign the field later.
            userRegion = getUserCountry();
            if (userRegion != null)
                saveStringPref("userRegion", userRegion);

            countryNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.mph_country_codes)));

            final String[] from = new String[]{"text"};
            final int[] to = new int[]{android.R.id.text1};

            // setup cursor adapter
            mSearchViewAdapter = new TracksSearchListAdapter(this, android.R.layout.simple_list_item_1, null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            // Clustering is on unless turned off and saved earlier.
            shouldCluster = sharedPref.getBoolean("shouldCluster", true);
            dontShowShouldClusterConfirmation = sharedPref.getBoolean("dontNotShowShouldClusterConfirmation", false);

            mapTypesSlideIn = AnimationUtils.loadAnimation(MapsActivity.this, R.anim.map_types_slide_in);
            mapTypesSlideOut = AnimationUtils.loadAnimation(MapsActivity.this, R.anim.map_types_slide_out);
            mapTypesSlideOut.setAnimationListener(mapTypesAnimationListener);

            mapTypesListView = (ListView) findViewById(R.id.mapTypes_list_view);
            List<String> layers = Arrays.asList(getResources().getStringArray(R.array.layers_array));
            MapTypesListAdapter mapTypesAdapter = new MapTypesListAdapter(this, layers);
            // The saved map type marks the selected row. onMapReady applies the same value to the
            // map.
            mapTypesAdapter.setMapType(sharedPref.getInt("mapType", 0));
            mapTypesListView.setAdapter(mapTypesAdapter);

            mapTypesChooseButton = (ImageButton) findViewById(R.id.map_types_button);


            mapTypesChooseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Showing sets VISIBLE before sliding in. Hiding starts the slide-out, whose
                    // listener sets GONE again when it ends.
                    if (mapTypesListView.getVisibility() == View.GONE){
                        mapTypesListView.setVisibility(View.VISIBLE);
                        mapTypesListView.startAnimation(mapTypesSlideIn);
                    } else {
                        mapTypesListView.startAnimation(mapTypesSlideOut);
                        mapTypesListView.setVisibility(View.GONE);
                    }
                }
            });

            searchAddressSlideIn = AnimationUtils.loadAnimation(MapsActivity.this, R.anim.search_address_slide_in);
            searchAddressSlideOut = AnimationUtils.loadAnimation(MapsActivity.this, R.anim.search_address_slide_out);
            searchAddressSlideOut.setAnimationListener(mapTypesAnimationListener);

            avi = (AVLoadingIndicatorView) findViewById(R.id.aviWaiting);
            searchAddressLayout = (LinearLayout) findViewById(R.id.searchAddressLayout);
            addressEditText = (EditText) findViewById(R.id.searchAddressText);

            openSearchAddressLayoutButton = (ImageButton) findViewById(R.id.open_search_address_layout_button);

            openSearchAddressLayoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening or closing the search panel first removes any earlier address
                    // marker.
                    if (currentAddress != null)
                        currentAddress.remove();

                    if (searchAddressLayout.getVisibility() == View.GONE){
                        searchAddressLayout.setVisibility(View.VISIBLE);
                        searchAddressLayout.startAnimation(searchAddressSlideIn);
                        addressEditText.requestFocus();
                    } else {
                        searchAddressLayout.startAnimation(searchAddressSlideOut);
                        addressEditText.setText("");
                        searchAddressLayout.setVisibility(View.GONE);
                        addressEditText.clearFocus();
                    }
                }
            });

            searchAddressButton = (ImageView) findViewById(R.id.search_address_button);

            searchAddressButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty box only shows a toast. Otherwise the loading indicator shows until
                    // GeocoderHandler receives the lookup result.
                    if (addressEditText.getText().length() < 1) {
                        showToast(ENTER_ADDRESS);
                    } else {
                        avi.show();
                        GeocodingLocation.getAddressFromLocation(addressEditText.getText().toString(),
                                getApplicationContext(), new GeocoderHandler());
                    }
                }
            });

            // Same lookup as the search button, triggered by the keyboard search action. Returning
            // true consumes every editor action, including ones that are not a search.
            EditText.OnEditorActionListener enterListener = new EditText.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                        if (addressEditText.getText().length() < 1) {
                            showToast(ENTER_ADDRESS);
                        } else {
                            avi.show();
                            GeocodingLocation.getAddressFromLocation(addressEditText.getText().toString(),
                                    getApplicationContext(), new GeocoderHandler());
                        }
                    }
                    return true;
                }
            };
            addressEditText.setOnEditorActionListener(enterListener);
        }
    }

    /**
     * Initialize the navigation drawer adapter by creating a navigation adapter and setting resources.
     */
    private void initNavigationDrawerAdapter() {
        // Icons match navigationDrawerTitles by index, so both must keep the same order and
        // length.
        navAdapter = new NavigationDrawerAdapter(this, navigationDrawerTitles,
                new int[]{R.drawable.tracks_navigation, R.drawable.temperature_icon,
                        R.drawable.map_icon, R.drawable.filter_list_black_24dp, R.drawable.logout_navigation,
                        R.drawable.ic_help, R.drawable.ic_autorenew_black_24dp});

        mDrawerList.setAdapter(navAdapter);
    }

    /**
     * Called when the activity resumes.
     * Requests all vehicles again if a vehicles list was already loaded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Only reloads when a list was already shown; on first start onMapLoaded begins loading.
        // The reload restarts the polling that onStop cancelled.
        if (fullVehiclesList != null && fullVehiclesList.length() > 0) {
            requestAllVehicles();
        }
    }

    /**
     * Called when the activity stops.
     * Disconnect from the server and stop all requests.
     */
    @Override
    protected void onStop() {
        // Tells the server this user is leaving. Disconnect uses its own connection, not conn.
        if (userId != null) {
            new Disconnect().execute();
        }
        // Only conn, from the last shared-connection task, is closed here. Disconnecting on the
        // main thread may throw NetworkOnMainThreadException, which is only logged.
        if (conn != null) {
            try {
                conn.disconnect();
            } catch (NetworkOnMainThreadException e){
                Utils.log(e.getClass().getCanonicalName() + e.getMessage() + " NetworkOnMainThreadException caught when trying to disconnect from HttpURLConnection");
            }
        }

        // A cancelled Timer cannot schedule again, so requestAllVehicles and
        // requestVehiclesUpdates always create a new one.
        timer.cancel(); // stop server connections when activity is stopped
        super.onStop();
    }

    /**
     * Called when map is ready to use and it's loading the map configuration.
      * @param map - the created google map object.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(true);
        // The later call decides, so the map toolbar ends up disabled.
        mMap.getUiSettings().setMapToolbarEnabled(false);
        setMapType(sharedPref.getInt("mapType", 0));
        mClusterManager = new ClusterManager<>(this, mMap);
        // The cluster manager recalculates clusters each time the camera stops moving.
        mMap.setOnCameraIdleListener(mClusterManager);
        mClusterManager.setRenderer(new OwnIconRendered(this, mMap, mClusterManager));
        // The vehicle lists are created only here, so code touching adapterVehicleList must run
        // after the map is ready.
        vehiclesList = new ConcurrentHashMap<>();
        adapterVehicleList = new ArrayList<>();
        // onMapLoaded, which sets click listeners and starts sign-in, follows once tiles have
        // loaded.
        mMap.setOnMapLoadedCallback(this);
    }

    /**
     * Called when user hits the back key.
     */
    @Override
    public void onBackPressed() {

        // Hides the keyboard from whatever view has focus before closing panels.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        sendMessageLayout.setVisibility(View.GONE);

        // Each back press closes one layer in this order: tracks list (also closing the drawer and
        // detail panel), about/help, filter menu, detail panel, drawer, address search. Only when
        // all are closed does the default action run.
        if (tracksListLayout.getVisibility() == View.VISIBLE) {
            tracksListLayout.setVisibility(View.GONE);
            tracksListLayout.startAnimation(slideRight);
            if (vehiclesListAdapter != null) vehiclesListAdapter.setDataType(VehiclesListAdapter.MAP_VIEW);
            setTitle(navigationDrawerTitles[2]);
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawer(mDrawerList);
            }
            if (vehicleInfoLayout.getVisibility() == View.VISIBLE)
                vehicleInfoLayout.setVisibility(View.GONE);
            return;
        }

        if(aboutHelpLayout.getVisibility() == View.VISIBLE){

            aboutHelpLayout.setVisibility(View.GONE);
            aboutHelpLayout.startAnimation(slideRight);
            return;
        }

        if (tracksFilterMenu.getVisibility() == View.VISIBLE) {
            setTitle(navigationDrawerTitles[2]);
            tracksFilterMenu.setVisibility(View.GONE);
            tracksFilterMenu.startAnimation(slideRight);
            return;
        }

        if (vehicleInfoLayout.getVisibility() == View.VISIBLE) {
            vehicleInfoLayout.setVisibility(View.GONE);
            return;
        }

        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(mDrawerList);
            return;
        }

        if (searchAddressLayout.getVisibility() == View.VISIBLE){
            searchAddressLayout.startAnimation(searchAddressSlideOut);
            searchAddressLayout.setVisibility(View.GONE);
            addressEditText.setText("");
            return;
        }

        super.onBackPressed();
    }

    /**
     * Called when the options menu is being created.
     * Inflate the menu by it's xml file, and set the options to it.
     *
     * Menu include search option for vehicles matching the query text.
      * @param menu - the activity's options menu.
     * @return - the result of onPrepareOptionsMenu().
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.main, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) searchItem.getActionView();

        // show suggestions from the first typed character
        int searchSrcTextId = android.support.v7.appcompat.R.id.search_src_text;
        // Looks up the SearchView's inner text field by the appcompat id so its threshold can be
        // changed.
        AutoCompleteTextView searchPlate = (AutoCompleteTextView) searchView.findViewById(searchSrcTextId);
        searchPlate.setThreshold(1);

        // Suggestions come from mSearchViewAdapter, whose cursor populateAdapter swaps on each
        // keystroke.
        searchView.setSuggestionsAdapter(mSearchViewAdapter);
        searchView.setIconifiedByDefault(false);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        /*
        * set suggestion list actions
         */
        SearchView.OnSuggestionListener suggestionListener = new SearchView.OnSuggestionListener() {

            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning true stops the SearchView from acting on keyboard selection of a
                // suggestion.
                return true;
            }

            /**
             * Called when suggestion is clicked.
             * When Clicked, move the camera to the vehicle current location.
             * @param position - of the selected suggestion in the suggestion list.
             * @return true.
             */
            @Override
            public boolean onSuggestionClick(int position) {
                searchView.clearFocus();
                // Reads the vid text of the selected row from the shared cursor and trims it for
                // comparison.
                String currentVehicleName = (cursor.getString(cursor.getColumnIndex("text"))).trim();
                int listIndex = -1;
                // In the locations or temperatures list mode, the list scrolls to the first
                // case-insensitive vid match. When the list is on screen that is all; otherwise
                // the map is centered too.
                if(vehiclesListAdapter.getDataType() == VehiclesListAdapter.TRACKS_LOCATION_LIST || vehiclesListAdapter.getDataType() == VehiclesListAdapter.TRACKS_TEMPERATURE_LIST){
                    boolean found = false;
                    for (int i=0; i<adapterVehicleList.size(); i++){
                        if (currentVehicleName.equalsIgnoreCase(Utils.getStringField(adapterVehicleList.get(i), "vid"))){
                            listIndex = i;
                            found = true;
                            break;
                        }
                    }
                    if(found) vehiclesListView.setSelection(listIndex);
                    searchView.onActionViewCollapsed();
                    if (tracksListLayout.getVisibility() == View.VISIBLE){
                        return true;
                    }

                }

                // Every track whose vid matches is centered and shown, so with duplicate vids the
                // last match stays in the detail panel.
                for (int i=0; i<fullVehiclesList.length(); i++){
                    try {
                        JSONObject track = (JSONObject)fullVehiclesList.get(i);

                        if(currentVehicleName.equalsIgnoreCase(Utils.getStringField(track, "vid"))){
                            double lat = track.getDouble("lat");
                            double lng = track.getDouble("lon");
                            LatLng pos = new LatLng(lat, lng);
                            // Move the map so that it is centered on the vehicle
                            setTitle(navigationDrawerTitles[2]);
                            moveToCurrentLocation(pos);

                            currentVehicle = track;
                            messageContentEditText.setText("");
                            showInfoLayout();
                            showInfoWindow(Utils.getStringField(currentVehicle, "vid"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                searchView.onActionViewCollapsed();
                return true;
            }
        };

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

            /**
             * Called on query text change.
             * calls populateAdapter() to update the suggestion list adapter.
             * @param query - current string query in the search bar
             * @return false.
             */
            public boolean onQueryTextChange(String query) {
                // Returning false lets the SearchView also handle the change.
                populateAdapter(query);
                return false;
            }

            /**
             * Not used.
             * @param query the current query in the search bar
             * @return false.
             */
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);
        searchView.setOnSuggestionListener(suggestionListener);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Update the adapter data when the search query was changed.
     * extracting the suggestion candidates from adapterVehicleList.
     * @param query - current string query in the search bar
     */
    private void populateAdapter(String query) {
        try {
            // A fresh cursor each time, with rows keeping the vehicle's index in
            // adapterVehicleList as _ID. Matching is a case-insensitive prefix test: the query
            // "ab" offers "AB12" but not "XAB".
            cursor = new MatrixCursor(new String[]{BaseColumns._ID, "text"});
            for (int i = 0; i < adapterVehicleList.size(); i++) {
                JSONObject track = adapterVehicleList.get(i);

                if(Utils.getStringField(track,"vid").toLowerCase().startsWith(query.toLowerCase())){
                    cursor.addRow(new Object[]{i, Utils.getStringField(track,"vid")});
                }
            }
            // changeCursor also closes the cursor it replaces.
            mSearchViewAdapter.changeCursor(cursor);
        } catch (ArrayIndexOutOfBoundsException e){
            e.printStackTrace();
        }
    }


    /**
     * Handles the options menu selection.
     * @param item - of menu option.
     * @return true for the search option, otherwise the default handling result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.search:
                // Returning true consumes the tap; the SearchView action view handles searching
                // itself.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the map loads and all components are ready.
     * Sets map listeners.
     * Loads the saved user from Firebase and starts requesting vehicles, or opens the sign-in dialog.
     */
    @Override
    public void onMapLoaded(){
        // Map listeners are set only now, so taps before the map loads do nothing.
        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerClickListener(this);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mDrawerToggle.setDrawerIndicatorEnabled(true);

        // An empty stored uid means nobody is signed in.
        userId = sharedPref.getString("uid", "");
        if(!"".equalsIgnoreCase(userId)){
            showProgressDialog();
            // Reads users/<uid> once. A missing record clears the stored uid and opens dialog type
            // 1; a deactivated user gets type 2, and one without organizations type 3. Otherwise
            // the record's region becomes userRegion and loading starts without repeating the
            // sign-in flow.
            final DatabaseReference ref = FirebaseDatabase.getInstance().getReference("users/" + userId);

            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        User tmpUser = dataSnapshot.getValue(User.class);
                        if(tmpUser==null){
                            saveStringPref("uid", "");
                            openDialog(1);
                        }
                        else if(!tmpUser.isActivated())
                            openDialog(2);
                        else{
                            if(tmpUser.getOrganizations()==null || tmpUser.getOrganizations().size()<1)
                                openDialog(3);
                            else{
                                userRegion = tmpUser.getRegion();
                                setCurrentUser(tmpUser, false);
                                startRequestingVehicles(false);
                            }
                        }
                    } catch (DatabaseException e){
                        Crashlytics.log(Log.ERROR,TAG, " DatabaseException caught when trying to get info from Firebase DB. URL: "+ ref.getDatabase().toString());
                        Crashlytics.logException(e);
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // On cancellation only a log line is written; the progress dialog remains
                    // until its 30-second timeout.
                    Utils.log(databaseError.getMessage());
                }

            });
        }
        else if(sharedPref.getBoolean("changePasswordRequired", false)) {
            // With no stored user, a pending password change opens dialog type 5 instead of type
            // 1.
            openDialog(5);
        }
        else
            openDialog(1);
    }

    /*
    * initialize a list adapter to show shortened version of vehicles data.
    * notify the adapter when data changed.
     */
    private void initVehicleListAdapter(){
        // The adapter holds adapterVehicleList itself, so the list is refreshed by clearing and
        // refilling that list and then calling notifyDataSetChanged.
        vehiclesListAdapter = new VehiclesListAdapter(this, adapterVehicleList, userRegion);
        vehiclesListView.setAdapter(vehiclesListAdapter);
        vehiclesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(android.widget.AdapterView<?> adapterView, android.view.View view, int i, long l) {
                // Taps are ignored while the adapter shows help/about. Otherwise the tapped
                // vehicle is centered and opened in the detail panel.
                if (vehiclesListAdapter.getDataType() != VehiclesListAdapter.HELP_ABOUT) {
                    try {
                        double lat = adapterVehicleList.get(i).getDouble("lat");
                        double lng = adapterVehicleList.get(i).getDouble("lon");
                        LatLng pos = new LatLng(lat, lng);
                        // Move the map so that it is centered on the vehicle
                        setTitle(navigationDrawerTitles[2]);
                        moveToCurrentLocation(pos);

                        currentVehicle = adapterVehicleList.get(i);
                        showInfoLayout();
                        showInfoWindow(Utils.getStringField(currentVehicle, "vid"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Called when user click on the map,map location is a location where no marker available.
     * Clears search focus and hides clicked layouts such as send message and tracks lists.
     *
     * clears user current location if he was selected.
     * @param latLng - the latitude and longitude where clicked on the screen.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        // A map tap closes every open panel, the keyboard and the address marker.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        if (tracksListLayout.getVisibility() == View.VISIBLE) {
            tracksListLayout.startAnimation(slideRight);
            tracksListLayout.setVisibility(View.GONE);
        }

        // Clearing currentVehicle stops later polls from reopening the panel or moving the camera
        // to it.
        if (vehicleInfoLayout.getVisibility() == View.VISIBLE) {
            currentVehicle = null;
            vehicleInfoLayout.startAnimation(slideDown);
            vehicleInfoLayout.setVisibility(View.GONE);
        }

        if (sendMessageLayout.getVisibility() == View.VISIBLE) {
            sendMessageLayout.setVisibility(View.GONE);
        }

        if (mapTypesListView.getVisibility() == View.VISIBLE) {
            mapTypesListView.setVisibility(View.GONE);
            mapTypesListView.startAnimation(mapTypesSlideOut);
        }

        if (currentAddress != null)
            currentAddress.remove();

        if (searchAddressLayout.getVisibility() == View.VISIBLE){
            searchAddressLayout.startAnimation(searchAddressSlideOut);
            addressEditText.setText("");
            searchAddressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called when clicking on a track marker on the map.
     * Moves the camera to the position of the vehicle clicked.
     * @param marker - the marker of the vehicle which was clicked
     * @return the cluster manager's result for markers without a title, otherwise false.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Markers without a title are cluster markers, since the renderer gives titles only to
        // single items. The cluster manager handles those.
        if(marker.getTitle() == null) return mClusterManager.onMarkerClick(marker);

        // The first title character is the prefix added to every item title; removing it leaves
        // the vid. All matches are visited, as in onSuggestionClick.
        for (int i=0; i<fullVehiclesList.length(); i++){
            try {
                JSONObject track = (JSONObject)fullVehiclesList.get(i);
                StringBuilder sBuilder = new StringBuilder(marker.getTitle());
                sBuilder.deleteCharAt(0);
                if(sBuilder.toString().equalsIgnoreCase(Utils.getStringField(track, "vid"))){
                    currentVehicle = track;
                    messageContentEditText.setText("");
                    showInfoLayout();
                    moveToCurrentLocation(marker.getPosition());
                }
            } catch (JSONException e) {
                Utils.log(e.getClass().getCanonicalName() + e.getMessage() + " JSONException caught when trying to get current vehicle from fullVehiclesList");
            }
        }

        mClusterManager.onMarkerClick(marker);
        // Returning false keeps the map's default marker-click behavior of centering the marker
        // and showing its info window.
        return false;
    }

    /**
     * Called after login is successful.
      * @param skipOrgExtraction - true to keep the current organization without extracting it from the user.
     */
    private void startRequestingVehicles(boolean skipOrgExtraction) {
        // Needs loggedIn, set by setCurrentUser or setOrganizationName.
        if(!loggedIn)
            return;
        if (!skipOrgExtraction)
            extractUserOrganization();
        // With no organization the chooser flow runs: RequestAllOrganizationsNames fetches names
        // and its handler opens dialog type 6. chooseOrganizationDialogOpened stays true until
        // setOrganizationName clears it.
        if(organizationName==null){ // no valid organization name, let the user choose one
            hideProgressDialog();
            chooseOrganizationDialogOpened = true;
            new RequestAllOrganizationsNames().execute();
        }
        else
            requestAllVehicles();
    }

    /**
     * Extract the current user's current organization,
     * or mark that all organizations are allowed.
     */
    private void extractUserOrganization() {
        // Find current organization id
        Map<String, Organization> organizations = currentUser.getOrganizations();
        // One organization not named "all" fixes the organization and turns off choosing. One
        // named "all", or several, allows every organization but keeps the stored
        // organizationName, which may be null and then leads to the chooser. An empty map changes
        // nothing.
        if(organizations.size()==1){
            Map.Entry<String, Organization> entry = organizations.entrySet().iterator().next();
            if(!"all".equalsIgnoreCase(entry.getValue().getName())){
                allOrgsAllowed = false;
                editor.putBoolean("allOrganizationAllowed", false).commit();
                organizationName = (entry.getValue().getName()).trim();
                saveStringPref("organizationName", (entry.getValue().getName()).trim());
            }
            else {
                allOrgsAllowed = true;
                editor.putBoolean("allOrganizationAllowed", true).commit();
            }
        }
        else if(organizations.size()>1){
            allOrgsAllowed = true;
            editor.putBoolean("allOrganizationAllowed", true).commit();
        }
        // The drawer adapter is built once per login; logOut sets it back to null.
        if(navAdapter==null)
            initNavigationDrawerAdapter();
    }

    /**
     * Execute a request to the server, in order to get all vehicles belonging to the current client.
     * The request is done asynchronously by GetAllVehicles AsyncTask.
     */
    private void requestAllVehicles(){
        // Set before the request so polls scheduled earlier are ignored until initVehicleList
        // clears it.
        allVehiclesListRequested = true;
        // The Handler belongs to the calling main thread. The timer thread posts to it, so each
        // AsyncTask is started on the main thread.
        final Handler handler = new Handler();
        // Cancelling drops any pending poll, and the cancelled Timer is replaced because it cannot
        // schedule again.
        timer.cancel();
        timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            new GetAllVehicles().execute();
                        } catch (Exception e) {
                            Crashlytics.log(Log.ERROR,TAG, " Exception caught when trying to execute GetAllVehicles");
                            Crashlytics.logException(e);
                        }
                    }
                });
            }
        };
        timer.schedule(doAsynchronousTask, 0); // execute once, immediately
    }

    /**
     * Change the map type.
     * @param mapType - 0 normal, 1 hybrid, 2 terrain.
     */
    public void setMapType(int mapType){
        if (mMap != null) {
            // Values other than 1 and 2 give the normal map type.
            switch (mapType) {
                case 0:
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
                case 1:
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;
                case 2:
                    mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    break;
                default:
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
            }
            // The value is saved even when it was out of range and drawn as normal. The list is
            // closed after a choice.
            sharedPref.edit().putInt("mapType", mapType).apply();
            mapTypesListView.setVisibility(View.GONE);
            mapTypesListView.startAnimation(mapTypesSlideOut);
        }
    }

    /**
     * Interface callback method to be invoked when an item in any of the filter spinners has been selected.
     * Save selected values in the preferences file.
     * Update the tracks list.
     *
     * @param parent The AdapterView where the selection happened
     * @param view The view within the AdapterView that was clicked
     * @param position The position of the view in the adapter
     * @param id The row id of the item that is selected
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each branch acts only when the spinner's value differs from the stored selection.
        // Building adapters or restoring the same selection in code therefore does not filter
        // again.
        switch (parent.getId()){
            case R.id.regionsSpinner:
                if (!selectedRegion.equalsIgnoreCase((String)regionsSpinner.getSelectedItem())){

                    selectedRegion = (String)regionsSpinner.getSelectedItem();
                    saveStringPref("selectedRegion", selectedRegion);
                    // update offices spinner
                    officesList.clear();
                    // The office list is rebuilt from the new region's set. For region R1 holding
                    // {all, O1, O2}, the spinner shows all followed by O1 and O2 in set order, and
                    // the office filter resets to all.
                    for (String s : regionsList.get(selectedRegion))
                        officesList.add(s);

                    // The all entry is moved to the front, since a set keeps no order.
                    officesList.remove(getString(R.string.all_title));
                    officesList.add(0, getString(R.string.all_title));
                    officesAdapter.notifyDataSetChanged();
                    selectedOffice = getString(R.string.all_title);
                    saveStringPref("selectedOffice", selectedOffice);
                    int selectionIndex = officesAdapter.getPosition(selectedOffice);
                    officesSpinner.setSelection(selectionIndex);
                    filterMarkersAndTrackList();
                }
                break;
            case R.id.officesSpinner:
                if (!selectedOffice.equalsIgnoreCase((String)officesSpinner.getSelectedItem())) {

                    selectedOffice = (String) officesSpinner.getSelectedItem();
                    saveStringPref("selectedOffice", selectedOffice);
                    filterMarkersAndTrackList();
                }
                break;
            case R.id.typeSpinner:
                if (!selectedType.equalsIgnoreCase((String)typeSpinner.getSelectedItem())){

                    selectedType = (String)typeSpinner.getSelectedItem();
                    saveStringPref("selectedType", selectedType);
                    filterMarkersAndTrackList();
                }
                break;
            case R.id.trackStateSpinner:
                // The state spinner compares positions, because selectedTrackState is an index.
                if (selectedTrackState != position){
                    selectedTrackState = position;
                    saveIntPref("selectedtrackState", selectedTrackState);
                    filterMarkersAndTrackList();
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Filters all fullVehicles list, and add only corresponded items to the tracks list.
     * for each filtered item, add corresponded track to the map.
     * Add all added markers to the map bounds, in order to zoom to all of them.
     */
    private void filterMarkersAndTrackList()
    {
        // The visible list is rebuilt from scratch, keeping only vehicles shouldHideVehicle lets
        // through.
        adapterVehicleList.clear();
        for (int i = 0; i < fullVehiclesList.length(); i++) {
            try {

                if(!shouldHideVehicle((JSONObject) fullVehiclesList.get(i))){
                    adapterVehicleList.add((JSONObject) fullVehiclesList.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A list of zero or one needs no sort. An IllegalArgumentException from sorting is only
        // printed.
        if (adapterVehicleList.size()>1) {
            try {
                // sort list by vid
                Collections.sort(adapterVehicleList, new AlphanumComparator());
            }
            catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        vehiclesListAdapter.notifyDataSetChanged();
        vehiclesListView.smoothScrollToPosition(0);

        // Markers are rebuilt from fullVehiclesList while the lists are kept (true).
        clearAllMarkers(true);
        // The names flag is reread from preferences here, overriding the field.
        showTracksNamesOnMap = sharedPref.getBoolean("showTracksNameOnMap", false);
        if (showTracksNamesOnMap)
            populateMarkersWithNames();
        else
            populateDefaultMarkers();

        if(items.size()>0){
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            int included = 0;
            for (MyItem item : items) {
                LatLng position = item.getPosition();
                // Points with zero latitude or longitude, and points outside the user's region
                // box, are left out of the fit. The builder needs at least one point, which is
                // what the included count checks.
                if (positionInUserRegion(position) && position.latitude != 0 && position.longitude != 0) {
                    builder.include(position);
                    included++;
                }
            }
            // the camera stays where it is when no vehicle has a position to fit
            if (included > 0) {
                // 100 is the padding in pixels around the fitted area.
                cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
                mMap.animateCamera(cu);
            }
            mapFocused = true;
            mClusterManager.cluster();

        }
        if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
            // setTitle appends " (count)". Splitting at " (" recovers the plain title so the count
            // can be refreshed: "Title (12)" becomes "Title (9)" once nine vehicles remain.
            String title = (getSupportActionBar().getTitle().toString()).split(" \\(")[0];
            setTitle(title);
        }
    }

    private boolean positionInUserRegion(LatLng position) {
        // Outside the IL region every position counts. For IL a position must lie strictly inside
        // latitudes 29.3–34 and longitudes 34–36: (32.0, 34.8) passes, (35.0, 34.8) fails.
        if (userRegion == null || userRegion.isEmpty() || !"IL".equalsIgnoreCase(userRegion))
            return true;
        else
            return (position.latitude > 29.3 && position.latitude < 34) &&
                (position.longitude > 34 && position.longitude < 36);
    }

    /**
     * Extract server login cmd response.
     * If successful and tracks list is not empty continue to request vehicles update.
     * @param result - server response
     */
    private void handleLoginResponse(String result) {
        JSONObject fullData;
        String status, data;
        try {
            fullData = new JSONObject(result);
            // An empty or absent status ends handling with no action.
            status = Utils.getStringField(fullData, "status");
            if("".equalsIgnoreCase(status))
                return;

            data = Utils.getStringField(fullData, "data");
            // Both spellings of the success status are accepted, and success with empty data does
            // nothing more. Only the three failure texts below open dialog type 10; other failures
            // are ignored.
            if("Success".equalsIgnoreCase(status) || "Sucess".equalsIgnoreCase(status)) {
                if ("".equalsIgnoreCase(data))
                    return;
                requestAllVehicles();

            } else {
                if("Wrong username/password".equalsIgnoreCase(data) ||
                        "No such organization".equalsIgnoreCase(data) ||
                        "Syntax error".equalsIgnoreCase(data))
                    openDialog(10);
            }
        } catch (JSONException e) {
            Crashlytics.log(Log.ERROR,TAG, "JSONException caught when trying to read data from server response. gor response: " + (result == null? "null" : result));
            Crashlytics.logException(e);
        }
    }

    private void handleRequestAllOrganizationsNamesResponse(String result) {
        if (result == null)
            return;

        System.out.println("got orgs: " + result);
        // The body is read as a bracketed comma list: "[org1,org2]" gives "org1" and "org2". Every
        // bracket is removed and nothing is trimmed or unquoted, so spaces or quotes stay part of
        // the names.
        String[] orgsArray = (result.replace("[","").replace("]","")).split(",");
        organizationsNames = new ArrayList<>(Arrays.asList(orgsArray));
        // Marks the chooser open so vehicle results are held back until setOrganizationName.
        chooseOrganizationDialogOpened = true;

        openDialog(6);
    }

    /**
     * Initialize the vehicle list adapter, and all markers on map.
     * Start requesting vehicle update.
     *
     * Hide the address search layout and reset the filters when the organization changed.
     * Call initVehiclesInfoSpinners() to update all filter spinners.
     *
     * @param result - JSONArray holding all available vehicles belongs to the user organization
     */
    private void initVehicleList(JSONArray result) {
        // Cleared first, so updates may resume even when the method returns early below.
        allVehiclesListRequested = false;
        if(!loggedIn)
            return;

        // A pending organization choice discards this list.
        if (chooseOrganizationDialogOpened)
            return;

        hideProgressDialog();

        // An empty list returns to the previous organization and resumes polling when one exists.
        // Otherwise it opens the chooser (type 6) if all organizations are allowed, or dialog type
        // 1.
        if(result.length()<1){
            showToast(NO_VEHICLES_FOUND);
            if(prevOrganizationName != null && !"".equalsIgnoreCase(prevOrganizationName)){
                organizationName = prevOrganizationName;
                requestVehiclesUpdates();
                mapFocused = true;
            }
            else if(allOrgsAllowed)
                openDialog(6);
            else
                openDialog(1);
            return;
        }
        // A successful load closes any sign-in dialog still showing.
        if(signInFragment!=null)
            signInFragment.dismiss();

        if (vehiclesListAdapter == null) {
            initVehicleListAdapter();
        }

        // Switching organization under all-organizations mode resets every filter to all, because
        // the old regions, offices and types may not exist in the new organization.
        if(allOrgsAllowed && prevOrganizationName !=null && organizationName !=null && !organizationName.equalsIgnoreCase(prevOrganizationName)){
            selectedRegion = getString(R.string.all_title);
            selectedOffice = getString(R.string.all_title);
            selectedType = getString(R.string.all_title);
            selectedTrackState = 0;
            saveStringPref("selectedRegion", selectedRegion);
            saveStringPref("selectedOffice", selectedOffice);
            saveStringPref("selectedType", selectedType);
            saveIntPref("selectedtrackState", selectedTrackState);
            if (regionsAdapter != null) {
                // One index is applied to all four spinners: the all entry's position in the
                // regions list, 0 because every filter list puts all first. State 0 also means
                // every state.
                int selectionIndex = regionsAdapter.getPosition(selectedRegion);
                regionsSpinner.setSelection(selectionIndex);
                officesSpinner.setSelection(selectionIndex);
                typeSpinner.setSelection(selectionIndex);
                trackStateSpinner.setSelection(selectionIndex);
                // Old regions and types are dropped so the spinners are rebuilt only from the new
                // organization's tracks.
                regionsList.clear();
                typesList.clear();
            }
            if (adapterVehicleList != null){
                adapterVehicleList.clear();
                vehiclesListAdapter.notifyDataSetChanged();
            }
        }

        if (searchAddressLayout.getVisibility() == View.VISIBLE){
            searchAddressLayout.startAnimation(searchAddressSlideOut);
            searchAddressLayout.setVisibility(View.GONE);
            addressEditText.setText("");

            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        if (currentAddress != null)
            currentAddress.remove();

        // The organization is saved only after a non-empty list has arrived for it.
        saveStringPref("organizationName", organizationName);
        populateUserNameLabel();
        navAdapter.notifyDataSetChanged();

        // fullVehiclesList is discarded and every marker removed before the fresh list is built.
        clearAllMarkers(false);
        // Filter choices are restored before any track is tested against them.
        initSelectedFiltersData();
        fullVehiclesList = new CustomJSONArray();
        // Each track first feeds the filter value sets, then gets its parsed taxi state,
        // fullAddress and fullSpeed fields, so later code shows them without recomputing. A track
        // that throws JSONException is skipped.
        for (int i = 0; i < result.length(); i++) {

                try {
                    JSONObject track = (JSONObject)result.get(i);
                    updateVehiclesInfoList(track);
                    Utils.parseTaxiState(track);
                    setCurrentVehicleAddressDetails(track);
                    setCurrentVehicleSpeedDetails(track);
                    fullVehiclesList.put(track);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }

        // Spinners are built after all tracks are read, so they offer every region, office and
        // type present.
        initVehiclesInfoSpinners();

        filterMarkersAndTrackList();
        // The first update poll runs five seconds from now.
        requestVehiclesUpdates();
    }

    private void initSelectedFiltersData(){
        final String all = getString(R.string.all_title);
        // Missing preferences default to all, and the state to 0.
        selectedRegion = sharedPref.getString("selectedRegion", all);
        selectedOffice = sharedPref.getString("selectedOffice", all);
        selectedType = sharedPref.getString("selectedType", all);
        selectedTrackState = sharedPref.getInt("selectedtrackState", 0);
    }

    /**
     * Initialize filters spinners adapters with values taken from tracks list.
     * Initialize tracks states spinner.
     */
    private void initVehiclesInfoSpinners() {
        String all = getString(R.string.all_title);
        // init regions spinner
        tempRegionsList = new ArrayList<>();
        // Region names come in map order; all is then moved to the front.
        for (String r : regionsList.keySet())
            tempRegionsList.add(r);

        tempRegionsList.remove(getString(R.string.all_title));
        tempRegionsList.add(0, all);
        regionsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, tempRegionsList);
        regionsSpinner.setAdapter(regionsAdapter);

        // The saved region may be absent from the new list. The null check below then moves the
        // selection to all.
        int selectionIndex = regionsAdapter.getPosition(selectedRegion);
        regionsSpinner.setSelection(selectionIndex);

        String tmpSelectedRegion = (String)regionsSpinner.getSelectedItem();
        // Ensures an all entry in regionsList even when no track had vehicleInfo, so the office
        // lookup has a set for all.
        if(regionsList.get(all)==null){
            regionsList.put(all, new HashSet<String>());
            regionsList.get(all).add(all);
        }

        // init offices spinner
        officesList = new ArrayList<>();
        if(tmpSelectedRegion==null)
        {
            selectionIndex = regionsAdapter.getPosition(all);
            regionsSpinner.setSelection(selectionIndex);
        } else
            try {
                // Offices of the region actually selected. A region absent from the map throws,
                // which is caught and leaves only the all entry.
                for (String s : regionsList.get(tmpSelectedRegion))
                    officesList.add(s);
            } catch (Exception e){
                e.printStackTrace();
            }

        officesList.remove(all);
        officesList.add(0, all);
        officesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, officesList);
        officesSpinner.setAdapter(officesAdapter);

        selectionIndex = officesAdapter.getPosition(selectedOffice);
        officesSpinner.setSelection(selectionIndex);
        String tmpSelectedOffice = (String)officesSpinner.getSelectedItem();
        if(tmpSelectedOffice==null)
        {
            selectionIndex = officesAdapter.getPosition(all);
            officesSpinner.setSelection(selectionIndex);
        }

        // init types spinner
        ArrayList<String> typesArrayList = new ArrayList<>();
        // Types come from every track, and all is put in front. typesList itself never receives
        // all, so nothing needs removing.
        for(String s : typesList)
        {
            typesArrayList.add(s);
        }

        typesArrayList.add(0, all);
        typesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, typesArrayList);
        typeSpinner.setAdapter(typesAdapter);

        selectionIndex = typesAdapter.getPosition(selectedType);
        typeSpinner.setSelection(selectionIndex);
        String tmpSelectedType = (String)typeSpinner.getSelectedItem();
        if(tmpSelectedType==null)
        {
            selectionIndex = typesAdapter.getPosition(all);
            typeSpinner.setSelection(selectionIndex);
        }

        // The state list comes from fixed resources, not from track data, and selectedTrackState
        // is its position.
        trackStateAdapter = new TrackStateSpinnerAdapter(this, android.R.layout.simple_spinner_dropdown_item, Arrays.asList(getResources().getStringArray(R.array.track_states_array)));
        trackStateSpinner.setAdapter(trackStateAdapter);
        trackStateSpinner.setSelection(selectedTrackState);
    }

    /**
     * Extracts data for all filter spinners, so the user will choose only from available values.
     * @param track - a vehicle JSON object, holding all vehicle details.
     */
    private void updateVehiclesInfoList (JSONObject track){
        // Tracks without vehicleInfo add nothing to the filter values.
        JSONObject vehicleInfo = Utils.getJSONObjectField(track, "vehicleInfo");
        if(vehicleInfo == null)
            return;

        String region = Utils.getStringField(vehicleInfo, "region");
        String office = Utils.getStringField(vehicleInfo, "office");
        String type = Utils.getStringField(vehicleInfo, "type");
        // typesList is a plain HashSet, so adds are done under its lock.
        synchronized (typesList){
            typesList.add(type);
        }
        // A new region's set starts with the all entry so its office spinner can offer all.
        if(regionsList.get(region)==null){
            regionsList.put(region, new HashSet<String>());
            regionsList.get(region).add(getString(R.string.all_title));
        }
        regionsList.get(region).add(office);
        // The all key collects every office, so region all lists all offices.
        if(regionsList.get(getString(R.string.all_title))==null){
            regionsList.put(getString(R.string.all_title), new HashSet<String>());
            regionsList.get(getString(R.string.all_title)).add(getString(R.string.all_title));
        }
        regionsList.get(getString(R.string.all_title)).add(office);
    }

    /**
     * The default way of populating the map with markers.
     * Doesn't include clusters and tags.
     */
    private void populateDefaultMarkers() {

        // Adds one cluster item per visible vehicle with its state icon and title. The renderer
        // decides between plain icons and name icons.
        for (int i = 0; i < fullVehiclesList.length(); i++) {
            try {
                JSONObject track = (JSONObject)fullVehiclesList.get(i);
                if(!shouldHideVehicle(track)){
                    Utils.parseTaxiState(track);
                    MyItem item = new MyItem(Utils.getDoubleField(track, "lat"), Utils.getDoubleField(track, "lon"));
                    item.setIconResId(Utils.getVehicleTrackState(track));
                    // Titles are a one-character prefix followed by the vid. showInfoWindow and
                    // onMarkerClick remove the prefix; updateVehicleList and reloadMarker compare
                    // with it included.
                    item.setTitle("\u200E" + track.getString("vid"));
                    items.add(item); // keep a reference to update the marker later
                    mClusterManager.addItem(item);

                    // If the detail panel shows this vehicle, the camera jumps to it at zoom 18
                    // and the panel gets the fresh JSON.
                    if (currentVehicle != null && Utils.getStringField(currentVehicle, "vid").equalsIgnoreCase(Utils.getStringField(track, "vid")) && vehicleInfoLayout.getVisibility() == View.VISIBLE){
                        currentVehicle = track;
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(item.getPosition(), 18));
                        updateInfoLayout();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Populate map with markers that are rendered with the track names.
     */
    private void populateMarkersWithNames() {

        // Same as populateDefaultMarkers except the taxi state is not parsed again. The renderer
        // draws names because showTracksNamesOnMap is true.
        for (int i = 0; i < fullVehiclesList.length(); i++) {
            try {
                JSONObject track = (JSONObject)fullVehiclesList.get(i);
                if(!shouldHideVehicle(track)){

                    MyItem item = new MyItem(Utils.getDoubleField(track, "lat"), Utils.getDoubleField(track, "lon"));
                    item.setIconResId(Utils.getVehicleTrackState(track));
                    item.setTitle("\u200E" + track.getString("vid"));
                    items.add(item); // keep a reference to update the marker later
                    mClusterManager.addItem(item);

                    if (currentVehicle != null && Utils.getStringField(currentVehicle, "vid").equalsIgnoreCase(Utils.getStringField(track, "vid")) && vehicleInfoLayout.getVisibility() == View.VISIBLE){
                        currentVehicle = track;
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(item.getPosition(), 18));
                        updateInfoLayout();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Execute a request to the server, in order to get vehicles list updates.
     * The request is done asynchronously by GetVehiclesUpdate AsyncTask.
     */
    private void requestVehiclesUpdates() {
        // No poll is scheduled while finishing or while a full reload is pending; initVehicleList
        // schedules the next one after the reload.
        if(isFinishing() || allVehiclesListRequested)
            return;
        final Handler handler = new Handler();
        timer.cancel();
        timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            new GetVehiclesUpdate().execute();
                        } catch (Exception e) {
                            Crashlytics.log(Log.ERROR,TAG, e.getClass().getCanonicalName() + e.getMessage() + " caught when trying to execute GetVehiclesUpdate");
                            Crashlytics.logException(e);
                        }
                    }
                });
            }
        };
        // Polling is a chain of one-shot tasks. Each handled GetVehiclesUpdate result schedules
        // the next, so a poll starts five seconds after the previous one ended and polls never
        // overlap.
        final int FREQUENCY = 5000;// poll delay in milliseconds
        timer.schedule(doAsynchronousTask, FREQUENCY); // execute once after the delay
    }

    /**
     * Update the original parsed vehicles list,
     * as well as updating the updatedData object fields, required to update the vehicles list UI.
     * @param result - the vehicles update list
     * @return - an updated vehicleUpdateData oblect which includes new updates, and modified updates.
     */
    private VehiclesUpdateData updateVehicleList(JSONArray result){
        // Returning null makes GetVehiclesUpdate return null, and its onPostExecute then schedules
        // no further poll.
        if(!loggedIn)
            return null;
        if (chooseOrganizationDialogOpened)
            return null;


        VehiclesUpdateData vehiclesUpdateData = new VehiclesUpdateData();

        List<MyItem> newItems = new ArrayList<>();

        for (int i = 0; i < result.length(); i++) {
            try {

                // update track in full tracks list
                JSONObject vehicle = (JSONObject)result.get(i);
                // Each changed vehicle is formatted as in initVehicleList before it replaces the
                // stored copy.
                Utils.parseTaxiState(vehicle);
                setCurrentVehicleAddressDetails(vehicle);
                setCurrentVehicleSpeedDetails(vehicle);
                // Entries whose vid equals the new vid or the reported oldName are removed, and
                // remove's return value replaces fullVehiclesList. A vehicle renamed from "A" to
                // "B" arrives with vid "B" and oldName "A", so "A" goes and "B" is appended.
                for (int j=0; j< fullVehiclesList.length(); j++) {


                    // remove the previous version of the vehicle, matched by vid or old name
                    if (vehicle.getString("vid").equalsIgnoreCase((fullVehiclesList.getJSONObject(j)).getString("vid")) ||
                            Utils.getStringField(vehicle, "oldName").equalsIgnoreCase((fullVehiclesList.getJSONObject(j)).getString("vid"))){
                        try {
                            fullVehiclesList = fullVehiclesList.remove(j);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                }

                fullVehiclesList.put(vehicle);

                MyItem myItem = null;
                // The matching item is taken out of the cluster manager, moved, given a new icon
                // and retitled under the new vid. GetVehiclesUpdate adds it back on the main
                // thread.
                for (MyItem item : items){
                    if (item.getTitle().equalsIgnoreCase("\u200E" + (vehicle.getString("vid"))) || item.getTitle().equalsIgnoreCase("\u200E" + Utils.getStringField(vehicle, "oldName"))) {
                        // modify old items that holds the same vid, to the current track.
                        mClusterManager.removeItem(item);

                        double lat = Utils.getDoubleField(vehicle, "lat");
                        double lon = Utils.getDoubleField(vehicle, "lon");
                        item.setPosition(new LatLng(lat, lon));
                        item.setIconResId(Utils.getVehicleTrackState(vehicle));
                        item.setTitle("\u200E" + Utils.getStringField(vehicle, "vid"));

                        newItems.add(item);
                        myItem = item;
                    }
                }

                //myItem can be null
                if (myItem != null) {
                    // The panel gets new data only when the changed vehicle is the one it shows
                    // and the panel is visible.
                    if (currentVehicle != null && Utils.getStringField(currentVehicle, "vid").equalsIgnoreCase(Utils.getStringField(vehicle, "vid")) && vehicleInfoLayout.getVisibility() == View.VISIBLE)
                        vehiclesUpdateData.setCurrentVehicle(vehicle);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        vehiclesUpdateData.setNewItems(newItems);
        mapFocused = true;

        // The filtered sorted list is rebuilt from scratch; onProgressUpdate then notifies the
        // adapter.
        adapterVehicleList.clear();

        for (int i = 0; i < fullVehiclesList.length(); i++) {
            try {
                if(!shouldHideVehicle((JSONObject) fullVehiclesList.get(i))){
                    adapterVehicleList.add((JSONObject) fullVehiclesList.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try{
            Collections.sort(adapterVehicleList, new AlphanumComparator());
        }catch(IllegalArgumentException e){
            e.printStackTrace();
        }
        return vehiclesUpdateData;
    }

    /**
     * All filters selected values are checked if conforms to the vehicle data.
     *
     * @param track - the vehicle JSON object to be checked
     * @return true will hide track from markers and tracks list and false to show it.
     */
    private boolean shouldHideVehicle(JSONObject track)
    {

        // Looked up on every call, so the state names follow the current language resources.
        String[] trackStateValues = getResources().getStringArray(R.array.track_states_names);
        String currentState = trackStateValues[selectedTrackState];
        // When the chosen state is the unknown-state string, vehicles whose state is empty, Down
        // or Silent stay and all others are hidden. Any other choice must equal the vehicle's
        // state, ignoring case.
        if(selectedTrackState != 0) // 0 shows all states
        {
            if(currentState.equalsIgnoreCase(getString(R.string.about_section_unknown_state))){
                if(!"".equalsIgnoreCase(Utils.getTrackState(track)) && !"Down".equalsIgnoreCase(Utils.getTrackState(track)) && !"Silent".equalsIgnoreCase(Utils.getTrackState(track))){
                    return true;
                }
            } else if(!currentState.equalsIgnoreCase(Utils.getTrackState(track))){
                return true;
            }
        }
        JSONObject vehicleInfo = Utils.getJSONObjectField(track, "vehicleInfo");
        if(vehicleInfo == null){
            Utils.log("show vehicle: vehicleInfo == null " + Utils.getStringField(track, "vid"));
            return false; // no region or office will result in empty filters, so all trucks should be shown
        }

        // An empty office, region or type selection shows the vehicle without checking the
        // remaining filters.
        if("".equalsIgnoreCase(selectedOffice))
            return false;

        if("".equalsIgnoreCase(selectedRegion))
            return false;

        if("".equalsIgnoreCase(selectedType))
            return false;

        // Either spelling of all means no type filter. A specific type must equal vehicleInfo's
        // type, ignoring case.
        if("All".equalsIgnoreCase(selectedType) || "הכל".equalsIgnoreCase(selectedType)){

        } else if(!selectedType.equalsIgnoreCase(Utils.getStringField(vehicleInfo, "type")))
            return true;

        // Region and office both all: shown. Region all with a specific office: the office must
        // match. A specific region must match, and a specific office must match too. Region R1
        // with office all shows every R1 vehicle; region all with office O2 shows O2 anywhere.
        if(("All".equalsIgnoreCase(selectedRegion) && "All".equalsIgnoreCase(selectedOffice)) || ("הכל".equalsIgnoreCase(selectedRegion) && "הכל".equalsIgnoreCase(selectedOffice)))
            return false;

        if("All".equalsIgnoreCase(selectedRegion) || "הכל".equalsIgnoreCase(selectedRegion)){
            if(!selectedOffice.equalsIgnoreCase(Utils.getStringField(vehicleInfo, "office")))
                return true;
        }
        else if(!selectedRegion.equalsIgnoreCase(Utils.getStringField(vehicleInfo, "region")))
            return true;
        else if("All".equalsIgnoreCase(selectedOffice) || "הכל".equalsIgnoreCase(selectedOffice)){

        } else if(!selectedOffice.equalsIgnoreCase(Utils.getStringField(vehicleInfo, "office")))
            return true;

        Utils.log("show vehicle: " + Utils.getStringField(track, "vid") + " region: " + Utils.getStringField(vehicleInfo, "region")
                + " office: " + Utils.getStringField(vehicleInfo, "office") + " type: " + Utils.getStringField(vehicleInfo, "type") + Utils.getStringField(track, "vid") + " state: " + Utils.getTrackState(track));
        return false;
    }

    /**
     * Update the marker location of an item.
     * @param item - the updated vehicle
     */
    public void reloadMarker(MyItem item){
        // Matches the full title, prefix included, and moves only the first rendered marker with
        // that title, so it shows the new position right away.
        Collection<Marker> unloadedMarkers = mClusterManager.getMarkerCollection().getMarkers();
        String title = item.getTitle();
        for (Marker m: unloadedMarkers
             ) {
            if(title.equals(m.getTitle())){
                m.setPosition(item.getPosition());
                break;
            }
        }
    }

    /**
     * Show the info window of the marker of the given vehicle.
     * @param vehicleId - the vid of the selected vehicle.
     */
    public void showInfoWindow(String vehicleId){
        // Each title loses its first character before comparing with the plain vid. Only markers
        // rendered as single items are searched, so a vehicle inside a cluster gets no info
        // window.
        Collection<Marker> unloadedMarkers = mClusterManager.getMarkerCollection().getMarkers();
        for (Marker m: unloadedMarkers
                ) {
            StringBuilder sBuilder = new StringBuilder(m.getTitle());
            sBuilder.deleteCharAt(0);
            if(vehicleId.equals(sBuilder.toString())){
                m.showInfoWindow();
                break;
            }
        }
    }

    /**
     * Send the entered text message to the selected vehicle.
     * Check for fail cases such as:
     *              message too short or too long, vehicle not selected, or organization not selected.
     * Execute a SendTextMessage AsyncTask.
     */
    private void sendMessage() {
        // Checks run in order: empty text, length over 260 (261 characters fail, 260 pass), no
        // vehicle, no vid, no organization. The sent toast appears before the request;
        // SendTextMessage reports delivery later.
        if(messageContent!=null && messageContent.length()>=1){

            if(messageContent.length()>MAX_MESSAGE_LENGTH){
                showToast(LONG_MESSAGE);
                return;
            }

            if(currentVehicle ==null){
                showToast(MESSAGE_NO_VEHICLE);
                return;
            }

            String vid = null;
            try {
                vid = currentVehicle.getString("vid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(vid == null){
                showToast(MESSAGE_NO_VEHICLE);
                return;
            }

            if(organizationName ==null){
                showToast(MESSAGE_NO_KNOWN_ORG);
                return;
            }
            showToast(MESSAGE_SENT);

            new SendTextMessage().execute();
        } else{
            showToast(NO_MESSAGE_ENTERED);
        }
    }

    /**
     * Show selected vehicle data.
     */
    private void showInfoLayout() {
        // Opening the panel closes the tracks list and drawer. A hidden panel is filled before it
        // slides up; a visible one is just refreshed.
        if(tracksListLayout.getVisibility() == View.VISIBLE){
            tracksListLayout.setVisibility(View.GONE);
            tracksListLayout.startAnimation(slideRight);
            if(mDrawerLayout.isDrawerOpen(Gravity.START))
                mDrawerLayout.closeDrawer(mDrawerList);
        }
        if (vehicleInfoLayout.getVisibility() != View.VISIBLE) {
            updateInfoLayout();
            vehicleInfoLayout.setVisibility(View.VISIBLE);
            vehicleInfoLayout.startAnimation(slideUp);
            vehicleInfoLayout.setFocusable(true);
            vehicleInfoLayout.requestFocus();
        }
        else
            updateInfoLayout();
    }

    /**
     * Update all selected vehicle data.
     */
    private void updateInfoLayout() {
        // Every field comes from currentVehicle, which must be non-null here.
        vehicleName.setText(Utils.getStringField(currentVehicle, "vid"));
        icon.setImageDrawable(Utils.getVehicleStateIcon(currentVehicle));
        vehicleLastUpdateTime.setText(Utils.getTimeStamp(currentVehicle));
        vehicleAddress.setText(Utils.getStringField(currentVehicle, "fullAddress"));
        vehicleSpeed.setText(Utils.getStringField(currentVehicle, "fullSpeed"));
        vehicleAlertRegion.setText(Utils.getAlertRegion(currentVehicle));

        // A parsed taxi state takes the shared row. Otherwise temperatures use it, with their
        // last-change time when present. With neither, the row and its labels are hidden.
        String taxiStateInfo = Utils.getStringField(currentVehicle, "parsedTaxiState");
        if(!"".equalsIgnoreCase(taxiStateInfo)){
            vehicleInfoTaxiStateOrTemperatures.setText(taxiStateInfo);
            vehicleTaxiStateOrTemperatureLabel.setText(getResources().getString(R.string.vehicleInfoTaxiStateLabelText));
            vehicleInfoTaxiStateOrTemperatures.setVisibility(View.VISIBLE);
            vehicleTaxiStateOrTemperatureLabel.setVisibility(View.VISIBLE);
            lastChangedTemperatureLabel.setVisibility(View.GONE);
            lastChangedTemperatureTime.setVisibility(View.GONE);
        }
        else {
            String temperatures = Utils.getTemperaturesInfo(currentVehicle, userRegion);
            if(!"".equalsIgnoreCase(temperatures)){
                vehicleInfoTaxiStateOrTemperatures.setText(temperatures);
                vehicleTaxiStateOrTemperatureLabel.setText(getResources().getString(R.string.vehicleInfoTemperatureLabelText));
                vehicleInfoTaxiStateOrTemperatures.setVisibility(View.VISIBLE);
                vehicleTaxiStateOrTemperatureLabel.setVisibility(View.VISIBLE);
                String lastChangedTemperatureTimeText = Utils.getLastTempTime(currentVehicle);
                if(!"".equalsIgnoreCase(lastChangedTemperatureTimeText)){
                    lastChangedTemperatureTime.setText(lastChangedTemperatureTimeText);
                    lastChangedTemperatureTime.setVisibility(View.VISIBLE);
                    lastChangedTemperatureLabel.setVisibility(View.VISIBLE);
                }
                else {
                    lastChangedTemperatureLabel.setVisibility(View.GONE);
                    lastChangedTemperatureTime.setVisibility(View.GONE);
                }
            }
            else {
                vehicleInfoTaxiStateOrTemperatures.setVisibility(View.GONE);
                vehicleTaxiStateOrTemperatureLabel.setVisibility(View.GONE);
                lastChangedTemperatureLabel.setVisibility(View.GONE);
                lastChangedTemperatureTime.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called when clicking a clickable view.
     * @param view - the clicked view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.openSendMessageButton:
                // The message box toggles open and closed on each press.
                if(sendMessageLayout.getVisibility() == View.GONE)
                    sendMessageLayout.setVisibility(View.VISIBLE);
                else
                    sendMessageLayout.setVisibility(View.GONE);
                break;
            case R.id.sendMessageConfirmButton:
                sendMessage();
                break;
            case R.id.hideTracksFilterbutton:
                // Closes the filter menu and restores the map title with the vehicle count.
                setTitle(navigationDrawerTitles[2]);
                tracksFilterMenu.setVisibility(View.GONE);
                tracksFilterMenu.startAnimation(slideRight);
                break;
        }
    }

    /**
     * Reset all local data, and back to login,
     */
    private void logOut(){
        // Clearing loggedIn and cancelling the timer keep late vehicle results from being applied.
        loggedIn = false;
        timer.cancel();

        clearAllMarkers(false);
        mapFocused = false;
        organizationName=null;

        navAdapter = null;
        allOrgsAllowed = false;
        // Stored identity, organization and filters are reset so the next start shows sign-in with
        // every filter on all.
        saveStringPref("organizationName", organizationName);
        saveStringPref("firstName", "");
        saveStringPref("lastName", "");
        saveStringPref("uid", "");

        saveStringPref("selectedRegion", getString(R.string.all_title));
        saveStringPref("selectedOffice", getString(R.string.all_title));
        saveStringPref("selectedType", getString(R.string.all_title));
        saveIntPref("selectedtrackState", 0);
        // Resets the map type to normal and saves it.
        setMapType(0);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(navigationDrawerTitles[2]);

        editor.putBoolean("changePasswordRequired", false).apply();
        editor.putBoolean("allOrganizationAllowed", false).apply();
        editor.putBoolean("showTracksNameOnMap", false).apply();

        adapterVehicleList.clear();
        vehicleInfoLayout.setVisibility(View.GONE);
        tracksListLayout.setVisibility(View.GONE);
        sendMessageLayout.setVisibility(View.GONE);
        messageContentEditText.setText("");
        currentVehicle = null;

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(32.056972505418514,34.87712860107422), 8));
        openDialog(1);
    }

    /**
     * Clear all map and map clusters markers.
     * Clear all vehicle lists.
     *
     * @param leaveTracksList - true, will leave the vehicle list and related markers.
     */
    private void clearAllMarkers(boolean leaveTracksList) {
        // With false, fullVehiclesList is dropped and the adapter notified; adapterVehicleList
        // keeps its entries.
        if(!leaveTracksList){
            fullVehiclesList = null;
            synchronized (adapterVehicleList){
                if (vehiclesListAdapter != null)
                    vehiclesListAdapter.notifyDataSetChanged();
            }
        }
        items.clear();

        // Rendered item markers are removed from the map directly, then the cluster manager drops
        // its items and cluster markers.
        Collection<Marker> unloadedMarkers = mClusterManager.getMarkerCollection().getMarkers();

        for (Marker m: unloadedMarkers
             ) {
            m.remove();
        }

        mClusterManager.clearItems();
        mClusterManager.getClusterMarkerCollection().clear();
    }

    /**
     * Interface callback method before the text in the EditText is changed.
     *
     * @param charSequence  This is the sequence of text that is about to be changed.
     * @param start      This is the location that the change will start.
     * @param count      This is the number of characters that will be replaced
     *                   immediately after start.
     * @param after      This is the number of characters that will be added after
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    /**
     * Interface callback method when the text in the EditText is changed.
     *
     * @param charSequence text
     * @param start the start location
     * @param before the text before change
     * @param count the text count
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    /**
     * Interface callback method after the text in the EditText is changed.
     *
     * @param s the changed EditText
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Only the final text is needed, so the other two TextWatcher callbacks stay empty.
        messageContent = s.toString();
    }

    /**
     * Present the current logged-in user name and last name in the navigation drawer.
     */
    private void populateUserNameLabel(){

        // Uses names saved by setCurrentUser; with none saved the label is a single space.
        String userFullName = sharedPref.getString("firstName", "") + " " + sharedPref.getString("lastName", "");
        navAdapter.setUserName(userFullName);
    }

    /**
     * Redraws the markers with or without the vehicle names.
     */
    public void showTracksFlagChanged(boolean showTracksFlagOnMap)
    {
        // The flag is not saved here. filterMarkersAndTrackList reloads it from the
        // showTracksNameOnMap preference, so an unsaved change lasts only until the next
        // filtering.
        showTracksNamesOnMap = showTracksFlagOnMap;
        mClusterManager.clearItems();
        items.clear();
        if (showTracksNamesOnMap)
            populateMarkersWithNames();
        else
            populateDefaultMarkers();

        mClusterManager.cluster();
        mClusterManager.getClusterMarkerCollection().clear();
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * Show Toast View.
     * @param toastCode - the code indicating the toast string to be shown
     */
    private void showToast(int toastCode){
        // Each call inflates a fresh layout. Only the sent and received codes recolor the
        // background; an unknown code leaves the layout's default text.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_toast_layout, null);

        Toast toast = new Toast(getAppContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);

        LinearLayout rootLayout = (LinearLayout) layout.findViewById(R.id.toast_layout_root);
        TextView text = (TextView) layout.findViewById(R.id.toastMessage);

        switch (toastCode){

            case NO_VEHICLES_FOUND:
                text.setText(getResources().getString(R.string.no_vehicles_found_message));
                break;

            case NO_MESSAGE_ENTERED:
                text.setText(getResources().getString(R.string.no_message_entered));
                break;

            case MESSAGE_NO_KNOWN_ORG:
                text.setText(getResources().getString(R.string.sendMessageNoOrg));
                break;

            case MESSAGE_NO_VEHICLE:
                text.setText(getResources().getString(R.string.sendMessageNoVehicle));
                break;

            case LONG_MESSAGE:
                text.setText(getResources().getString(R.string.sendMessageLongMessage));
                break;

            case MESSAGE_RECEIVED_IN_VEHICLE:
                rootLayout.setBackgroundColor(ContextCompat.getColor(MapsActivity.getAppContext(),R.color.colorPrimary));
                text.setText(getResources().getString(R.string.sendMessageMessageReceivedInVehicle));
                break;

            case MESSAGE_NOT_RECEIVED_IN_VEHICLE:
                text.setText(getResources().getString(R.string.sendMessageMessageNotReceivedInVehicle));
                break;

            case MESSAGE_SENT:
                rootLayout.setBackgroundColor(ContextCompat.getColor(MapsActivity.getAppContext(),R.color.colorPrimary));
                text.setText(getResources().getString(R.string.sendMessageMessageSent));
                break;

            case ENTER_ADDRESS:
                text.setText(getResources().getString(R.string.enterAddressMessage));
                break;

            case ADDRESS_NOT_FOUND:
                text.setText(getResources().getString(R.string.addressNotFoundMessage));
                break;

            default:
                break;
        }
        toast.setView(layout);
        toast.show();
    }

    /**
     * Returns the context of the application.
     * @return - the current application context
     */
    private static Context getAppContext() {
        return mContext;
    }

    /**
     * Move and zoom in to the specified position.
     * @param pos - latitude and longitude
     */
    private void moveToCurrentLocation(LatLng pos){
        // The final moveCamera places the camera on pos at zoom 18 at once.
        mMap.animateCamera(CameraUpdateFactory.zoomIn());
        mMap.animateCamera(CameraUpdateFactory.zoomTo(18), 2000, null);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 18));
    }

    /**
     * Returns true if multiple organizations is allowed for the specified user, and false otherwise.
     */
    public boolean isMultipleOrganizationsAllowed() {
        return allOrgsAllowed;
    }

    /**
     * Forwards drawer taps to selectItem.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Handle the selection of a navigation drawer item.
     * @param position - the index of the selected item
     */
    private void selectItem(int position) {
        // Drawer positions and title indices differ: position 1 uses title 0, 2 uses 1, 3 uses 2,
        // 4 uses 3 and 6 uses 5.
        Utils.log("open " + position);
        // Highlight the selected item and close the drawer
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDrawerList);

        // Any drawer choice first closes the detail panel, the address search and its marker.
        if(vehicleInfoLayout.getVisibility() == View.VISIBLE){
            currentVehicle = null;
            vehicleInfoLayout.startAnimation(slideDown);
            vehicleInfoLayout.setVisibility(View.GONE);
        }

        if (searchAddressLayout.getVisibility() == View.VISIBLE){
            searchAddressLayout.startAnimation(searchAddressSlideOut);
            searchAddressLayout.setVisibility(View.GONE);
            addressEditText.setText("");

            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        if (currentAddress != null)
            currentAddress.remove();

        switch (position){
            case 0:
                // Fetches organization names only when all organizations are allowed, and does not
                // set chooseOrganizationDialogOpened, unlike position 7.
                if (allOrgsAllowed)
                    new RequestAllOrganizationsNames().execute();
                break;
            case 1:
                setTitle(navigationDrawerTitles[0]);
                showTrackListLayout();
                setTrackLocationsLayoutParams();
                break;
            case 2:
                setTitle(navigationDrawerTitles[1]);
                showTrackListLayout();
                setTrackTemperaturesLayoutParams();
                break;
            case 3:
                // Map view: fits the camera to the visible vehicles as filterMarkersAndTrackList
                // does and closes the side panels.
                setTitle(navigationDrawerTitles[2]);
                if (vehiclesListAdapter!=null) vehiclesListAdapter.setDataType(VehiclesListAdapter.MAP_VIEW);

                if(items.size()>0){
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    int included = 0;
                    for (MyItem item : items) {
                        LatLng position1 = item.getPosition();
                        if (positionInUserRegion(position1) && position1.latitude != 0 && position1.longitude != 0) {
                            builder.include(position1);
                            included++;
                        }
                    }
                    if (included > 0) {
                        cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
                        mMap.animateCamera(cu);
                    }
                }
                if(aboutHelpLayout.getVisibility() == View.VISIBLE){

                    aboutHelpLayout.setVisibility(View.GONE);
                    aboutHelpLayout.startAnimation(slideRight);
                }
                if (tracksFilterMenu.getVisibility() == View.VISIBLE) {
                    tracksFilterMenu.setVisibility(View.GONE);
                    tracksFilterMenu.startAnimation(slideRight);
                }
                if (tracksListLayout.getVisibility() == View.VISIBLE) {
                    tracksListLayout.setVisibility(View.GONE);
                    tracksListLayout.startAnimation(slideRight);
                }
                break;
            case 4:
                // Opens the filter menu and closes the list and help panels.
                setTitle(navigationDrawerTitles[3]);
                if (tracksListLayout.getVisibility() == View.VISIBLE) {
                    tracksListLayout.setVisibility(View.GONE);
                    tracksListLayout.startAnimation(slideRight);
                }
                if(aboutHelpLayout.getVisibility() == View.VISIBLE){

                    aboutHelpLayout.setVisibility(View.GONE);
                    aboutHelpLayout.startAnimation(slideRight);
                }

                if(tracksFilterMenu.getVisibility() == View.GONE){
                    tracksFilterMenu.setVisibility(View.VISIBLE);
                    tracksFilterMenu.startAnimation(slideLeft);
                }
                break;
            case 5:
                logOut();
                break;
            case 6:
                setTitle(navigationDrawerTitles[5]);
                if (tracksListLayout.getVisibility() == View.VISIBLE) {
                    tracksListLayout.setVisibility(View.GONE);
                    tracksListLayout.startAnimation(slideRight);
                }
                if (tracksFilterMenu.getVisibility() == View.VISIBLE) {
                    tracksFilterMenu.setVisibility(View.GONE);
                    tracksFilterMenu.startAnimation(slideRight);
                }

                if(aboutHelpLayout.getVisibility() == View.GONE){
                    aboutHelpLayout.setVisibility(View.VISIBLE);
                    aboutHelpLayout.startAnimation(slideLeft);
                }
                break;
            case 7:
                // Marks the chooser open first, so vehicle results are held back until
                // setOrganizationName.
                chooseOrganizationDialogOpened = true;
                    new RequestAllOrganizationsNames().execute();
                break;
        }
    }

    private void showTrackListLayout(){
        // Freshly loaded slide_right animations are used here because slideRight's listener would
        // hide tracksListLayout when it ends. The list then slides in after 50 ms.
        if(aboutHelpLayout.getVisibility() == View.VISIBLE){

            aboutHelpLayout.setVisibility(View.GONE);
            aboutHelpLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right));
        }
        if (tracksFilterMenu.getVisibility() == View.VISIBLE) {
            tracksFilterMenu.setVisibility(View.GONE);
            tracksFilterMenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right));
        }
        if (tracksListLayout.getVisibility() == View.GONE) {

            tracksListLayout.postDelayed(new Runnable() {
                @Override

                public void run() {

                    tracksListLayout.setVisibility(View.VISIBLE);
                    tracksListLayout.startAnimation(slideLeft);
                }
            }, 50);
        }
    }

    /**
     * prepare tracks list layout to fit temperatures view.
     */
    private void setTrackTemperaturesLayoutParams(){
        // Both list modes use the full width and differ only in the adapter's data type.
        ViewGroup.LayoutParams params = tracksListLayout.getLayoutParams();

        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        tracksListLayout.setLayoutParams(params);
        if (vehiclesListAdapter!=null){
            vehiclesListAdapter.setDataType(VehiclesListAdapter.TRACKS_TEMPERATURE_LIST);
            vehiclesListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * prepare tracks list layout to fit locations view.
     */
    private void setTrackLocationsLayoutParams(){
        ViewGroup.LayoutParams params = tracksListLayout.getLayoutParams();

        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        tracksListLayout.setLayoutParams(params);
        if (vehiclesListAdapter!=null){
            vehiclesListAdapter.setDataType(VehiclesListAdapter.TRACKS_LOCATION_LIST);
            vehiclesListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Every title gets the visible vehicle count appended, e.g. "Title (7)". Callers strip it
        // by splitting at " (" before setting it again.
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title + " (" + adapterVehicleList.size() + ")");
    }


    /**
     * Get a smart estimation of user country.
     * @return - user's country ISO.
     */
    private String getUserCountry() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // SIM country first, then the network country except on CDMA phones, then the locale's
        // country. "us" becomes "US"; the locale fallback may be an empty string.
        final String simCountry = tm.getSimCountryIso();
        if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
            return simCountry.toUpperCase(Locale.getDefault());
        }
        else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA device
            String networkCountry = tm.getNetworkCountryIso();
            if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                return networkCountry.toUpperCase(Locale.getDefault());
            }
        }

        return getResources().getConfiguration().locale.getCountry();
    }

    private void saveStringPref(String key, String value) {
        // apply writes in the background. extractUserOrganization uses commit for the
        // all-organizations flag instead.
        editor.putString(key, value).apply();
    }

    private void saveIntPref(String key, int value) {
        editor.putInt(key, value).apply();
    }

    private void saveBooleanPref(String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

    private void updateGoogleplay(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Update Google Play Services");
        // The dialog cannot be dismissed; its only button opens the store and finishes the
        // activity.
        builder.setMessage("This Application Want To Update You Google Play Services App")
                .setCancelable(false)
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        callMarketPlace();
                        finish();
                    }
                });
        builder.show();
    }

    private void callMarketPlace()
    {
        try
        {
            // Tries the store app's market link first, then the web store page when no app can
            // handle it.
            Uri marketUri = Uri.parse("market://details?id=com.google.android.gms");
            Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
            startActivityForResult(intent, 1);
        }
        catch (ActivityNotFoundException anfe)
        {
            Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms");
            Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
            startActivityForResult(intent, 1);
        }
    }
    /** Returns the current organization name. */
    public String getOrganizationName(){
        return organizationName;
    }

    private void openDialog(int dialogType){
        // A new fragment per call. dialogType is a static field of SignInFragment, so the latest
        // call sets the type for any fragment reading it, and type 1 also signs the user out.
        signInFragment = new SignInFragment();
        SignInFragment.dialogType = dialogType;

        if(dialogType==1)
            signInFragment.signOutUser();
        try{
            // show throws IllegalStateException once the activity has saved its state; the dialog
            // is then skipped and only logged.
            signInFragment.show(getSupportFragmentManager(), "");
        } catch (IllegalStateException e)
        {
            Crashlytics.log(Log.ERROR,TAG, " IllegalStateException caught when trying to open signInFragment");
            Crashlytics.logException(e);
        }
    }

    private void openDialog(int dialogType, String message){
        // Same as the single-argument version, plus a message argument passed to the fragment.
        signInFragment = new SignInFragment();
        Bundle arguments = new Bundle();
        arguments.putString("message", message);
        signInFragment.setArguments(arguments);
        SignInFragment.dialogType = dialogType;

        if(dialogType==1)
            signInFragment.signOutUser();
        try{
            signInFragment.show(getSupportFragmentManager(), "");
        } catch (IllegalStateException e)
        {
            Crashlytics.log(Log.ERROR,TAG, " IllegalStateException caught when trying to open signInFragment");
            Crashlytics.logException(e);
        }
    }

    private void setCurrentVehicleSpeedDetails(JSONObject vehicle) {
        // Reassigns the shared userRegion field from the saved preference, using IL when it is
        // absent or empty.
        userRegion = sharedPref.getString("userRegion","IL");
        if("".equalsIgnoreCase(userRegion))
            userRegion = "IL";

        // A missing speed stays -1, so the vehicle gets no fullSpeed field.
        double speedMetric = -1;
        try {
            speedMetric = vehicle.getDouble("speed");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(speedMetric < 0) return; // speed cannot be null or negative

        try {
            // Regions in countryNames get miles per hour, others kilometres per hour, both
            // truncated. A speed of 10 gives (int)22.369 = 22 MPH or (int)36.0 = 36 with the km/h
            // label.
            if(countryNames.contains(userRegion)){
                final double IMPERIAL_FACTOR = 2.2369;
                vehicle.put("fullSpeed", ((int)(speedMetric*IMPERIAL_FACTOR)+" MPH"));
            } else{
                final double METRIC_FACTOR = 3.6;
                vehicle.put("fullSpeed", ((int)(speedMetric*METRIC_FACTOR)+ " "+this.getString(R.string.kmh_speed_text)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setCurrentVehicleAddressDetails(JSONObject vehicle) {
        userRegion = sharedPref.getString("userRegion","IL");
        if("".equalsIgnoreCase(userRegion))
            userRegion = "IL";

        String street = Utils.getStringField(vehicle, "street");
        String streetNumber = Utils.getStringField(vehicle, "streetNum");
        String city = Utils.getStringField(vehicle, "city");
        String country = Utils.getStringField(vehicle, "country");
        String fullAddress = "";
        // For IL the order is street, number, city, country; elsewhere the number comes first.
        // Main, 5, Town, C gives "Main, 5, Town, C" or "5, Main, Town, C", and an empty country
        // leaves a trailing ", ".
        if("IL".equalsIgnoreCase(userRegion)){
            if(!street.equalsIgnoreCase("")){
                fullAddress += street + ", ";
            }
            if(!streetNumber.equalsIgnoreCase("")){
                fullAddress += streetNumber + ", ";
            }
            if(!city.equalsIgnoreCase("")){
                fullAddress += city + ", ";
            }
            if(!country.equalsIgnoreCase("")){
                fullAddress += country;
            }
        } else {
            if(!streetNumber.equalsIgnoreCase("")){
                fullAddress += streetNumber + ", ";
            }
            if(!street.equalsIgnoreCase("")){
                fullAddress += street + ", ";
            }
            if(!city.equalsIgnoreCase("")){
                fullAddress += city + ", ";
            }
            if(!country.equalsIgnoreCase("")){
                fullAddress += country;
            }
        }


        try {
            vehicle.put("fullAddress", fullAddress);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.waiting_for_details_message));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        // Each show replaces any pending 30-second timeout with a new one, so the wait starts
        // over.
        if(setDatafailureTimer!=null) {
            setDatafailureTimer.cancel();
            setDatafailureTimer = null;
        }
        setDatafailureTimer = new Timer();
        TimerTask task = new DataReceiveFailure();// execute DataReceiveFailure when waiting longer than 30 seconds
        final int FrequencyForDataReceiveFailureAsynchronousTask = 30000;// timeout in milliseconds
        setDatafailureTimer.schedule(task, FrequencyForDataReceiveFailureAsynchronousTask); // execute once
        mProgressDialog.show();
    }

    /**
     * remove all waiting alerts and all timer tasks.
     */
    private void hideProgressDialog() {
        try {
            // The timeout is cancelled only when a showing dialog is dismissed. Dropping the
            // dialog makes the next show build a new one.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
                if(setDatafailureTimer!=null) {
                    setDatafailureTimer.cancel();
                    setDatafailureTimer = null;
                }
            }
        } catch (Exception e){
            Utils.log(e.getClass().getCanonicalName() + e.getMessage() + " caught when trying to hideProgressDialog");
        }
    }

    @Override
    public void setCurrentUser(User tmpUser, boolean restartFlow) {
        // User details are saved and loggedIn is set in both flows. With restartFlow false (the
        // stored-user path in onMapLoaded) the caller starts loading itself.
        currentUser = tmpUser;
        saveStringPref("firstName", currentUser.getFirstName());
        saveStringPref("lastName", currentUser.getLastName());
        loggedIn = true;
        if(!restartFlow)return;
        // Fresh sign-in: rereads the uid saved by the sign-in fragment, closes panels, and loads
        // with organization extraction.
        userId = sharedPref.getString("uid", "");
        vehicleInfoLayout.setVisibility(View.GONE);
        tracksListLayout.setVisibility(View.GONE);
        sendMessageLayout.setVisibility(View.GONE);
        setTitle(navigationDrawerTitles[2]);
        chooseOrganizationDialogOpened = false;
        mapFocused = false;
        showProgressDialog();
        startRequestingVehicles(false);
    }

    @Override
    public void setOrganizationName(String orgName) {
        loggedIn = true;
        vehicleInfoLayout.setVisibility(View.GONE);
        tracksListLayout.setVisibility(View.GONE);
        sendMessageLayout.setVisibility(View.GONE);
        setTitle(navigationDrawerTitles[2]);
        chooseOrganizationDialogOpened = false;
        // The literal "cancel" keeps the current organization and skips extraction. Any other name
        // keeps the old one as a fallback for an empty list and logs in under the new one.
        if(!"cancel".equalsIgnoreCase(orgName)){
            prevOrganizationName = organizationName;
            organizationName = orgName;
            saveStringPref("organizationName", organizationName);
            mapFocused = false;
            showProgressDialog();
            new Login().execute();
        }
        else{
            mapFocused = false;
            showProgressDialog();
            startRequestingVehicles(true);
        }
    }

    @Override
    public void closeApp() {
        finish();
    }

    @Override
    public void retryServerRequest() {
        if(signInFragment!=null)
            signInFragment.dismiss();
        // Picks up where it failed: an update when vehicles were loaded, otherwise a full load.
        if (fullVehiclesList != null && fullVehiclesList.length()>0) {
            new GetVehiclesUpdate().execute();
        } else {
            new GetAllVehicles().execute();
        }
    }

    @Override
    public ArrayList<String> getOrganizationNames() {
        // Never returns null, so the fragment can always list names.
        return (organizationsNames == null? new ArrayList<String>() : organizationsNames);
    }

    @Override
    public void openChooseOrganization() {
        if(signInFragment!=null)
            signInFragment.dismiss();
        new RequestAllOrganizationsNames().execute();
    }

    class DataReceiveFailure extends TimerTask {

        /**
         * Built with the TimerTask on the main thread in showProgressDialog, so the timeout's UI
         * work is posted there.
         */
        final Handler handler = new Handler();

        @Override
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    try {
                        hideProgressDialog();
                        // Closes the waiting dialog and opens dialog type 7 when no data arrived
                        // in time.
                        openDialog(7);
                    } catch (Exception e) {
                        Utils.log(e.getClass().getCanonicalName() + e.getMessage() + " caught when trying to open signInFragment");
                    }
                }
            });
        }
    }

    class Login extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            InputStreamReader r = null;
            try {
                // Organization and uid are URL-encoded into the query. A null value makes encode
                // throw, which the catch below reports.
                String urlString = BASE_URL + "/ISRClientDataServer/services/isrLogin?org=" + URLEncoder.encode(organizationName, "UTF-8") + "&uid=" + URLEncoder.encode(userId, "UTF-8");

                URL url = new URL(urlString.trim());
                conn = (HttpURLConnection) url.openConnection();

                conn.setReadTimeout(30000 /* milliseconds */);
                conn.setConnectTimeout(30000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                conn.connect();
                conn.getResponseCode();

                r = new InputStreamReader((InputStream) conn.getContent());

                return readIt(r);
            } catch (Exception e) {
                try {
                    // A refused connection with a 404 status opens dialog type 11; every other
                    // failure opens type 7. getResponseCode can itself throw IOException, which is
                    // only printed.
                    if(e.getMessage() != null && e.getMessage().contains("ECONNREFUSED") && conn != null && conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND){
                        System.out.println("got response code ");
                        Utils.log(e.getClass().getCanonicalName() + e.getMessage() + "  caught when trying to login to apps.tracker.example");
                        Crashlytics.log(Log.ERROR,TAG, e.getClass().getCanonicalName() + e.getMessage() + " caught when trying to login to apps.tracker.example");
                        openDialog(11);
                    } else {
                        Utils.log(e.getClass().getCanonicalName() + e.getMessage() + "  caught when trying to login to apps.tracker.example");
                        Crashlytics.log(Log.ERROR,TAG, e.getClass().getCanonicalName() + e.getMessage() + " caught when trying to login to apps.tracker.example");
                        openDialog(7);
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            } finally {
                if (r != null) {
                    try {
                        r.close();
                    } catch (IOException e) {
                        Utils.log(e.getClass().getCanonicalName() + e.getMessage() + "  caught when trying to login to apps.tracker.example");

                    }
                }
                if (conn != null){
                    // Closes conn here as well, even if onStop already has.
                    conn.disconnect();
                }
            }
            return null;
        }

        /**
         * Lines are joined with no separator, so a body "a" newline "b" yields "ab". The loop
         * starts from an empty string, so its first pass adds nothing.
         */
        public String readIt(InputStreamReader stream) throws IOException {
            BufferedReader r = new BufferedReader(stream);
            String ret = "";
            for (String s = ""; s != null; s = r.readLine()) {
                ret += s;
            }

            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            if(result != null){
                // A null result means the request failed and was already reported.
                handleLoginResponse(result);
            }
        }
    }

    private class GetAllVehicles extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            InputStreamReader r = null;
            try {
                String urlString = BASE_URL + "/ISRClientDataServer/services/getAllVehiclesById?userId=" + URLEncoder.encode(userId, "UTF-8");

                URL url = new URL(urlString.trim());
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(30000 /* milliseconds */);
                conn.setConnectTimeout(30000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();

                r = new InputStreamReader((InputStream) conn.getContent());

                return Utils.readInputStream(r);
            } catch (Exception e) {
                try {
                    if(e.getMessage() != null && e.getMessage().contains("ECONNREFUSED") && conn != null && conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND){
                        System.out.println("got response code ");
                        Utils.log(e.getClass().getCanonicalName() + e.getMessage() + "  caught when trying to getAllVehicles from apps.tracker.example");
                        Crashlytics.log(Log.ERROR,TAG, e.getClass().getCanonicalName() + e.getMessage() + " caught when trying to getAllVehicles from apps.tracker.example");
                        openDialog(11);
                    } else{
                        Utils.log(e.getClass().getCanonicalName() + e.getMessage() + "  caught when trying to getAllVehicles from apps.tracker.example");
                        Crashlytics.log(Log.ERROR,TAG, e.getClass().getCanonicalName() + e.getMessage() + " caught when trying to getAllVehicles from apps.tracker.example");
                        openDialog(7);
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            } finally {
                if (r != null) {
                    try {
                        r.close();
                    } catch (IOException e) {
                        Utils.log(e.getClass().getCanonicalName() + e.getMessage() + "  caught when trying to getAllVehicles from apps.tracker.example");
                    }
                }
                if (conn != null){
                    conn.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            JSONObject fullData;
            if(result != null){
                try {
                    fullData = new JSONObject(result);
                    JSONArray vehiclesArray = fullData.getJSONArray("list");
                    // A non-empty list replaces everything through initVehicleList; an empty one
                    // is explained by emptyListReason.
                    if(vehiclesArray.length() > 0) {
                        initVehicleList(vehiclesArray);
                    }
                    else{
                        hideProgressDialog();
                        String data = Utils.getStringField(fullData, "emptyListReason");
                        if(!"".equalsIgnoreCase(data)){
                            // An unknown user or organization, with an organization name known,
                            // logs in again; a successful login reloads.
                            if(organizationName != null && ("No such user".equalsIgnoreCase(data) || "No known organization".equalsIgnoreCase(data))) {
                                showProgressDialog();
                                new Login().execute(); // login again
                            } else if("No vehicles for user".equalsIgnoreCase(data)){
                                showToast(NO_VEHICLES_FOUND);
                                // No vehicles: return to the previous organization if there was
                                // one, not "all", and a list is loaded, resuming polling.
                                // Otherwise open the chooser if allowed, or clear the stored uid
                                // and ask to sign in.
                                if (prevOrganizationName != null && !"".equalsIgnoreCase(prevOrganizationName) && !"all".equalsIgnoreCase(prevOrganizationName) && fullVehiclesList != null && fullVehiclesList.length() > 0){
                                    organizationName = prevOrganizationName;
                                    navAdapter.notifyDataSetChanged();
                                    allVehiclesListRequested = false;
                                    requestVehiclesUpdates();
                                }
                                else if(allOrgsAllowed)
                                    openDialog(6);
                                else {
                                    saveStringPref("uid", "");
                                    openDialog(1);
                                }
                            } else if("Wrong username/password".equalsIgnoreCase(data) ||
                                    "No such organization".equalsIgnoreCase(data) ||
                                    "Syntax error".equalsIgnoreCase(data))
                                openDialog(10);
                        }
                    }
                } catch (Exception e) {
                    // Unreadable responses are logged with their text and open dialog type 7.
                    Utils.log(e.getClass().getCanonicalName() + e.getMessage() + "  caught when trying to read server response. response: "+result);
                    Crashlytics.log(Log.ERROR,TAG, "Exception caught when trying to read server response. response: "+result);
                    openDialog(7);
                }
            }
        }
    }

    class GetVehiclesUpdate extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            InputStreamReader r = null;
            try {
                String urlString = BASE_URL + "/ISRClientDataServer/services/getRecentVehicleChanged?userId=" + URLEncoder.encode(userId, "UTF-8");

                URL url = new URL(urlString.trim());
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(30000 /* milliseconds */);
                conn.setConnectTimeout(30000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();

                r = new InputStreamReader((InputStream) conn.getContent());

                String result = Utils.readInputStream(r);

                JSONObject jobj = new JSONObject(result);
                final JSONArray mJsonArray = jobj.getJSONArray("list");
                // Cleared before each poll so onPostExecute never sees an older result.
                updatedData = null;
                if(mJsonArray.length() > 0) {
                    // the lists and markers that the screen shows are changed on the main thread
                    FutureTask<VehiclesUpdateData> update = new FutureTask<>(new Callable<VehiclesUpdateData>() {
                        @Override
                        public VehiclesUpdateData call() {
                            return updateVehicleList(mJsonArray);
                        }
                    });
                    runOnUiThread(update);
                    updatedData = update.get();
                    // null means the update was refused (logged out or chooser open), and
                    // returning null ends the polling chain.
                    if(updatedData == null)
                        return null;
                    if(updatedData.getNewItems().size()>0){
                        // publishProgress makes onProgressUpdate refresh the list on the main
                        // thread.
                        publishProgress();
                        return "updated";
                    }
                    else
                        return "not updated";
                }
                else {
                    String data = Utils.getStringField(jobj, "emptyListReason");
                    // An empty list with no reason waits for the next poll, and "No such user"
                    // triggers a new login. Any other reason stops polling.
                    if("".equalsIgnoreCase(data))
                        return "requestUpdate";
                    if("No such user".equalsIgnoreCase(data)){
                        return "login";
                    }
                    return null;
                }
            } catch (Exception e) {
                try {
                    if(e.getMessage() != null && e.getMessage().contains("ECONNREFUSED") && conn != null && conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND){
                        System.out.println("got response code ");
                        Utils.log(e.getClass().getCanonicalName() + e.getMessage() + "  caught when trying to getRecentVehicleChanged from apps.tracker.example");
                        Crashlytics.log(Log.ERROR,TAG, e.getClass().getCanonicalName() + e.getMessage() + " caught when trying to getRecentVehicleChanged from apps.tracker.example");
                        openDialog(11);
                    } else{
                        Utils.log(e.getClass().getCanonicalName() + e.getMessage() + "  caught when trying to getRecentVehicleChanged from apps.tracker.example");
                        Crashlytics.log(Log.ERROR,TAG, e.getClass().getCanonicalName() + e.getMessage() + " caught when trying to getRecentVehicleChanged from apps.tracker.example");
                        openDialog(7);
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            } finally {
                if (r != null) {
                    try {
                        r.close();
                    } catch (IOException e) {
                        Utils.log(e.getClass().getCanonicalName() + e.getMessage() + "  caught when trying to getRecentVehicleChanged from apps.tracker.example");
                        e.printStackTrace();
                    }
                }
                if (conn != null){
                    conn.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... params) {
            // Runs on the main thread after updateVehicleList has rebuilt adapterVehicleList.
            vehiclesListAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(String result) {
            // Results are dropped while finishing or while a full reload is pending, and no new
            // poll is scheduled from here.
            if(!isFinishing() && !allVehiclesListRequested)
            {
                if(result != null){
                    switch(result){
                        case "updated":
                            // updateVehicleList removed these items from the cluster manager. Each
                            // is moved on the map and added back before clustering again.
                            for (MyItem item : updatedData.getNewItems()){
                                reloadMarker(item);
                                mClusterManager.addItem(item);
                            }
                            if (updatedData.getCurrentVehicle() != null){
                                currentVehicle = updatedData.getCurrentVehicle();
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Utils.getDoubleField(currentVehicle, "lat"), Utils.getDoubleField(currentVehicle, "lon")), 18));
                                updateInfoLayout();
                            }
                            mClusterManager.cluster();
                            if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
                                String title = (getSupportActionBar().getTitle().toString()).split(" \\(")[0];
                                setTitle(title);
                            }
                            requestVehiclesUpdates();
                            break;
                        case "not updated":
                            requestVehiclesUpdates();
                            break;
                        case "login":
                            // Hiding then showing restarts the 30-second timeout for the new
                            // login.
                            hideProgressDialog();
                            showProgressDialog();
                            new Login().execute(); // login again
                            break;
                        case "requestUpdate":
                            requestVehiclesUpdates();
                            break;
                    }
                }
                // Refreshes the count in the title for every result, including null.
                if (getSupportActionBar() != null && getSupportActionBar().getTitle() != null) {
                    String title = (getSupportActionBar().getTitle().toString()).split(" \\(")[0];
                    setTitle(title);
                }
            }

        }
    }

    class Disconnect extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            InputStreamReader r = null;
            HttpURLConnection connection = null;
            try {
                String urlString = BASE_URL + "/ISRClientDataServer/services/disconnect?userId=" + URLEncoder.encode(userId, "UTF-8");

                URL url = new URL(urlString.trim());
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(30000 /* milliseconds */);
                connection.setConnectTimeout(30000 /* milliseconds */);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);

                connection.connect();

                r = new InputStreamReader((InputStream) connection.getContent());

                return readIt(r);
            } catch (Exception e) {
                try {
                    // Unlike the other tasks, either a refused connection or a 404 status alone
                    // opens dialog type 11.
                    if((e.getMessage() != null && e.getMessage().contains("ECONNREFUSED")) || (connection != null && connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)){
                        System.out.println("got response code ");
                        Utils.log(e.getClass().getCanonicalName() + e.getMessage() + "  caught when trying to disconnect from apps.tracker.example");
                        Crashlytics.log(Log.ERROR,TAG, e.getClass().getCanonicalName() + e.getMessage() + " caught when trying to disconnect from apps.tracker.example");
                        openDialog(11);
                    } else{
                        Utils.log(e.getClass().getCanonicalName() + e.getMessage() + "  caught when trying to getAllVehicles from apps.tracker.example");
                        Crashlytics.log(Log.ERROR,TAG, e.getClass().getCanonicalName() + e.getMessage() + " caught when trying to disconnect from apps.tracker.example");
                        openDialog(7);
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            } finally {
                if (r != null) {
                    try {
                        r.close();
                    } catch (IOException e) {
                        Utils.log(e.getClass().getCanonicalName() + e.getMessage() + "  caught when trying to disconnect from apps.tracker.example");
                    }
                }
                if (connection != null){
                    connection.disconnect();
                }
            }
            return null;
        }

        public String readIt(InputStreamReader stream) throws IOException {
            BufferedReader r = new BufferedReader(stream);
            String ret = "";
            for (String s = ""; s != null; s = r.readLine()) {
                ret += s;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            if(result != null){
                Utils.log("Got result: " + result);
            }
        }
    }

    class SendTextMessage extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String vid = null;
            try {
                vid = currentVehicle.getString("vid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(vid == null){
                return getString(R.string.sendMessageNoVehicle);
            }
            InputStreamReader r = null;
            HttpURLConnection connection = null;
            try {
                // Organization, vid and message are URL-encoded into the query of a POST request
                // with no body.
                String urlString = BASE_URL + "/ISRClientDataServer/services/sendMessage?org=" + URLEncoder.encode(organizationName, "UTF-8") + "&vid=" + URLEncoder.encode(vid, "UTF-8") + "&messageContent=" + URLEncoder.encode(messageContent, "UTF-8") ;

                URL url = new URL(urlString.trim());
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(30000 /* milliseconds */);
                connection.setConnectTimeout(30000 /* milliseconds */);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/text");
                connection.connect();

                r = new InputStreamReader((InputStream) connection.getContent());

                return Utils.readInputStream(r);
            } catch (IOException e) {
                try {
                    if(e.getMessage() != null && e.getMessage().contains("ECONNREFUSED") && connection != null && connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND){
                        System.out.println("got response code ");
                        Utils.log(e.getClass().getCanonicalName() + e.getMessage() + "  caught when trying to sendMessage to apps.tracker.example");
                        Crashlytics.log(Log.ERROR,TAG, e.getClass().getCanonicalName() + e.getMessage() + " caught when trying to sendMessage to apps.tracker.example");
                        openDialog(11);
                    } else{
                        Utils.log(e.getClass().getCanonicalName() + e.getMessage() + "  caught when trying to sendMessage to apps.tracker.example");
                        Crashlytics.log(Log.ERROR,TAG, e.getClass().getCanonicalName() + e.getMessage() + " caught when trying to sendMessage to apps.tracker.example");
                        openDialog(7);
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            } finally {
                if (r != null) {
                    try {
                        r.close();
                    } catch (IOException e) {
                        Crashlytics.log(Log.ERROR,TAG, " IOException caught when trying to sendMessage to apps.tracker.example");
                        Crashlytics.logException(e);
                    }
                }
                if (connection != null){
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A reply containing "success" counts as delivered. No reply, or any other reply,
            // shows the failure toast.
            if(result!=null && result.contains("success")){
                showToast(MESSAGE_RECEIVED_IN_VEHICLE);
            }
            else{
                showToast(MESSAGE_NOT_RECEIVED_IN_VEHICLE);
            }
        }
    }

    class RequestAllOrganizationsNames extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            InputStreamReader r = null;
            try {
                String urlString = BASE_URL + "/ISRClientDataServer/services/getAllOrganizationsNames?userId=" + URLEncoder.encode(userId, "UTF-8");

                URL url = new URL(urlString.trim());
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(30000 /* milliseconds */);
                conn.setConnectTimeout(30000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                conn.connect();

                r = new InputStreamReader((InputStream) conn.getContent());

                return readIt(r);
            } catch (Exception e) {
                try {
                    if(e.getMessage() != null && e.getMessage().contains("ECONNREFUSED") && conn != null && conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND){
                        System.out.println("got response code ");
                        Utils.log(e.getClass().getCanonicalName() + e.getMessage() + "  caught when trying to getAllOrganizationsNames from apps.tracker.example");
                        Crashlytics.log(Log.ERROR,TAG, e.getClass().getCanonicalName() + e.getMessage() + " caught when trying to getAllOrganizationsNames from apps.tracker.example");
                        openDialog(11);
                    } else{
                        Utils.log(e.getClass().getCanonicalName() + e.getMessage() + "  caught when trying to getAllOrganizationsNames from apps.tracker.example");
                        Crashlytics.log(Log.ERROR,TAG, e.getClass().getCanonicalName() + e.getMessage() + " caught when trying to getAllOrganizationsNames from apps.tracker.example");
                        openDialog(7);
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            } finally {
                if (r != null) {
                    try {
                        r.close();
                    } catch (IOException e) {
                        Utils.log(e.getClass().getCanonicalName() + e.getMessage() + "  caught when trying to login to apps.tracker.example");
                    }
                }
                if (conn != null){
                    conn.disconnect();
                }
            }

            return null;
        }

        public String readIt(InputStreamReader stream) throws IOException {
            BufferedReader r = new BufferedReader(stream);
            String ret = "";
            for (String s = ""; s != null; s = r.readLine()) {
                ret += s;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            if(result != null){
                handleRequestAllOrganizationsNamesResponse(result);
            }
        }
    }

    private class GeocoderHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // The loading indicator hides for every message; only message.what 1 is handled.
            avi.hide();
            switch (message.what) {
                case 1:
                    Bundle bundle = message.getData();
                    String lat = bundle.getString("lat");
                    String lon = bundle.getString("lon");
                    String title = bundle.getString("address");
                    // Missing coordinates mean no address was found.
                    if(lat==null || lat.isEmpty() || lon==null || lon.isEmpty()) {
                        showToast(ADDRESS_NOT_FOUND);
                        return;
                    }
                    if (searchAddressLayout.getVisibility() == View.VISIBLE){
                        searchAddressLayout.startAnimation(searchAddressSlideOut);
                        searchAddressLayout.setVisibility(View.GONE);
                        addressEditText.setText("");

                        View view = getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                    try {
                        // The address marker replaces any earlier one and takes the returned
                        // address as its title. Unparsable coordinates leave the map and marker
                        // unchanged.
                        LatLng pos = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));

                        moveToCurrentLocation(pos);

                        if (currentAddress != null)
                            currentAddress.remove();

                        currentAddress = mMap.addMarker(new MarkerOptions().position(pos).title(title));
                        currentAddress.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.home));
                        currentAddress.showInfoWindow();
                    } catch (NumberFormatException e){
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Changes the clustering state, asking for confirmation before disabling clustering
     * when the tracks list is large.
     *
     * @param shouldClusterNewValue - new value of shouldCluster flag.
     */
    public void shouldClusterStateChange(boolean shouldClusterNewValue){
        // Turning clustering on needs no confirmation. Turning it off asks only when at least 300
        // vehicles are visible and the user has not opted out; with 299 visible it switches at
        // once.
        if (shouldClusterNewValue){
            handleClusterStateChange(shouldClusterNewValue);
            return;
        }
        final int MIN_VEHICLES_SIZE_TO_SUGGEST_DISABLE_CLUSTERING = 300;
        if (adapterVehicleList.size() < MIN_VEHICLES_SIZE_TO_SUGGEST_DISABLE_CLUSTERING){
            handleClusterStateChange(shouldClusterNewValue);
            return;
        }

        if (dontShowShouldClusterConfirmation){
            handleClusterStateChange(shouldClusterNewValue);
            return;
        }
        new MaterialDialog.Builder(this)
                .content(R.string.cluster_vehicles_content)
                .positiveText(R.string.dont_cluster_vehicles)
                .negativeText(R.string.cancel)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        // The don't-ask checkbox is saved for either button. Cancel puts the
                        // drawer checkbox back to clustered.
                        dontShowShouldClusterConfirmation = dialog.isPromptCheckBoxChecked();
                        saveBooleanPref("dontNotShowShouldClusterConfirmation", dontShowShouldClusterConfirmation);

                        if (DialogAction.POSITIVE.name().equalsIgnoreCase(which.name()))
                            handleClusterStateChange(shouldClusterNewValue);
                        else if (DialogAction.NEGATIVE.name().equalsIgnoreCase(which.name()))
                            navAdapter.setShouldClusterCheckbox(true);
                    }
                }).checkBoxPromptRes(R.string.dont_ask_again, false, null).show();
    }

    /**
     * sets shouldCluster boolean flag, and updates cluster manager.
     *
     * @param shouldClusterNewValue - new value of shouldCluster flag.
     */
    private void handleClusterStateChange(boolean shouldClusterNewValue){

        // Saves the flag, then clusters again so shouldRenderAsCluster sees the new value.
        shouldCluster = shouldClusterNewValue;
        saveBooleanPref("shouldCluster", shouldCluster);
        mClusterManager.cluster();
        navAdapter.setShouldClusterCheckbox(shouldClusterNewValue);
    }

    /**
     * Renders the vehicle markers and clusters.
     * Responsible for setting marker options before adding markers to the map.
     */
    class OwnIconRendered extends DefaultClusterRenderer<MyItem> {
        private static final int MIN_CLUSTER_SIZE = 10;
        /**
         * Set by onBeforeClusterRendered to the latest cluster and its options.
         */
        private Cluster<MyItem> cluster;
        private MarkerOptions markerOptions;

        public OwnIconRendered(Context context, GoogleMap map,
                               ClusterManager<MyItem> clusterManager) {
            super(context, map, clusterManager);
        }

        /**
         * Individual Marker creation before adding to the map
         * @param item - current individual marker
         * @param markerOptions - marker option object, including the marker title and icon.
         */
        @Override
        protected void onBeforeClusterItemRendered(MyItem item, MarkerOptions markerOptions) {
            try {
                // With names on, the icon is a generated bitmap of the item's icon plus its title;
                // otherwise the plain icon resource. Any exception is printed and the super call
                // skipped.
                if(showTracksNamesOnMap){

                    IconGenerator iconGenerator = new IconGenerator(MapsActivity.getAppContext(), item.getIconResId());
                    Bitmap iconBitmap = iconGenerator.makeIcon(item.getTitle());
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
                    markerOptions.title(item.getTitle());
                } else {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(item.getIconResId()));
                    markerOptions.title(item.getTitle());
                }
                super.onBeforeClusterItemRendered(item, markerOptions);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Whether the cluster should be rendered as a cluster or not.
         * @param cluster - the current full cluster.
         * @return - true for a normal cluster, or false for single markers.
         */
        @Override
        protected boolean shouldRenderAsCluster(Cluster<MyItem> cluster) {
            // With clustering on, any group of two or more items becomes a cluster marker; with it
            // off, every item is drawn on its own.
            return shouldCluster && cluster.getSize() > 1;
        }

        /**
         * Keeps a reference to the cluster being rendered and its marker options.
          * @param cluster - the cluster being rendered.
         * @param markerOptions - the marker options of the cluster.
         */
        @Override
        protected void onBeforeClusterRendered(Cluster<MyItem> cluster, MarkerOptions markerOptions) {

            this.cluster = cluster;
            this.markerOptions = markerOptions;
            super.onBeforeClusterRendered(cluster, markerOptions);
        }
    }
}
