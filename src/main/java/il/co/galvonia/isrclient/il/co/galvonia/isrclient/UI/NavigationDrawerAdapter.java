/*
 * Feeds the navigation drawer list of MapsActivity. Row 0 is a header with the user and
 * organization names, the middle rows pair a title with an icon, and the last two rows are
 * checkbox rows for vehicle clustering and for showing track names on the map. getCount and
 * getItemViewType use the same position arithmetic, and getView picks a layout and a binding from
 * it. Checkbox clicks come back to onClick, which passes the new state to MapsActivity. The
 * track-name choice is also saved in the default shared preferences, while the clustering choice
 * is only read from them here.
 */
package il.co.galvonia.isrclient.il.co.galvonia.isrclient.UI;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import il.co.galvonia.isrclient.R;

class NavigationDrawerAdapter extends BaseAdapter implements View.OnClickListener {
    private final Activity activity;
    private final String[] mNavTitles;
    private final int[] mIcons;
    private final SharedPreferences sharedPref;
    private String userName;
    /**
     * Each holds the checkbox from the most recently inflated row of its kind; onClick and
     * setShouldClusterCheckbox act on these fields, so getView must have built that row first.
     */
    private CheckBox clusterVehiclesCheckbox, showTracksCheckbox;
    /**
     * One editor is taken in the constructor and reused for every write, and each write goes
     * through apply, which saves asynchronously.
     */
    private final SharedPreferences.Editor editor;


    public NavigationDrawerAdapter(Activity activity, String[] mNavTitles, int[] mIcons) {
        this.activity = activity;
        this.mNavTitles = mNavTitles;
        this.mIcons = mIcons;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        editor = sharedPref.edit();
    }

    /**
     * The extra rows are the header and the two checkbox rows, plus one more entry row when
     * multiple organizations are allowed; with 5 icons this gives 8 rows with entries 1 to 5, or 7
     * rows with entries 1 to 4, so the fifth title and icon are not shown.
     */
    @Override
    public int getCount() {
        //1 added to present the user name
        return ((MapsActivity) activity).isMultipleOrganizationsAllowed() ? mIcons.length + 3 : mIcons.length + 2;
    }

    /**
     * Indexes the icon array directly by list position, without the header offset that getView
     * applies.
     */
    @Override
    public Object getItem(int position) {
        return mIcons[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // One type each for the header, the title-and-icon entries, the clustering row and the
        // track-names row.
        return 4;
    }

    /**
     * The header, the entries and the two checkbox rows each have their own layout, so a view is
     * recycled only for a row of the same type.
     */
    @Override
    public int getItemViewType(int position) {
        // The last two positions map to 2 and 3 through position - count + 4; with a count of 8,
        // position 6 gives 2 and position 7 gives 3, while 0 is the header and 1 to 5 are entries.
        return position == 0 ? 0 : position >= getCount() - 2 ? position - getCount() + 4 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            // The layout is chosen only when no view is recycled; a recycled view has this row's
            // type. Holder fields that a layout lacks stay null, which is why the binding below
            // checks each one.
            if (convertView == null) {
            ViewHolder holder;
            View view;
            LayoutInflater inflater;
            if (position == 0) {
                //header
                inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.header, null);
                holder = new ViewHolder();

                holder.name = (TextView) view.findViewById(R.id.name);
                holder.organization = (TextView) view.findViewById(R.id.organization);
                view.setTag(holder);
            } else if (position >= getCount() - 2) {
                    if (position == getCount() - 2) {
                    inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.navigation_drawer_cluster_vehicles_row_item, null);
                    holder = new ViewHolder();
                    holder.title = (TextView) view.findViewById(R.id.clusterVehiclesRowText);
                    holder.clusterVehiclesCheckbox = (CheckBox) view.findViewById(R.id.clusterVehiclesCheckBox);
                    // Keeps this row's checkbox so that onClick and setShouldClusterCheckbox can
                    // reach it outside getView.
                    clusterVehiclesCheckbox = holder.clusterVehiclesCheckbox;
                    view.setTag(holder);
                }
                else if (position == getCount() - 1) {
                    inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.navigation_drawer_show_tracks_row_item, null);
                    holder = new ViewHolder();
                    holder.title = (TextView) view.findViewById(R.id.rowText);
                    holder.showTracksCheckbox = (CheckBox) view.findViewById(R.id.showTracksCheckBox);
                    // Kept for the row-text click in onClick, which toggles this checkbox
                    // directly.
                    showTracksCheckbox = holder.showTracksCheckbox;
                    view.setTag(holder);

                } else {
                    inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.navigation_drawer_show_tracks_row_item, null);
                    //it shouldn't be here
                    System.out.println("position");
                }
            } else {
                inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.navigation_drawer_row_item, null);
                holder = new ViewHolder();
                holder.title = (TextView) view.findViewById(R.id.rowText);
                holder.icon = (ImageView) view.findViewById(R.id.rowIcon);
                view.setTag(holder);
            }

            convertView = view;
        }

        // Both new and recycled views reach this point, and the tag set at inflation carries the
        // holder for this row type.
        ViewHolder holder = (ViewHolder)convertView.getTag();

        if(position == 0){
            //userName
            if (holder.name != null) {
                holder.name.setText(userName != null ? userName : "");
            }
            if (holder.organization != null) {
                holder.organization.setText(((MapsActivity) activity).getOrganizationName() != null ? ((MapsActivity) activity).getOrganizationName() : "");
            }
        }
        else if(position < getCount() - 2){
            if (holder.title != null) {
                // Entry positions start at 1, so the header offset is removed before indexing; the
                // titles array needs an element for every entry row.
                holder.title.setText(mNavTitles[position - 1]);
            }
            if (holder.icon != null) {
                holder.icon.setImageResource(mIcons[position - 1]);
            }
        }
        else if (position == getCount() - 2) {
            if (holder.title != null) {
                holder.title.setOnClickListener(this);
            }
            // The clustering state defaults to true when the key was never stored, and nothing in
            // this adapter writes that key.
            boolean shouldCluster = sharedPref.getBoolean("shouldCluster", true);
            if (holder.clusterVehiclesCheckbox != null) {
                holder.clusterVehiclesCheckbox.setChecked(shouldCluster);
                // Listeners are set on every bind, recycled or not, so this adapter handles clicks
                // on both the checkbox and its row text.
                holder.clusterVehiclesCheckbox.setOnClickListener(this);
            }
        } else if(position == getCount() - 1){
            if (holder.title != null) {
                holder.title.setOnClickListener(this);
            }
            // Defaults to false, so track names stay hidden until the checkbox is first turned on.
            boolean showTracks = sharedPref.getBoolean("showTracksNameOnMap", false);
            if (holder.showTracksCheckbox != null) {
                holder.showTracksCheckbox.setChecked(showTracks);
                holder.showTracksCheckbox.setOnClickListener(this);
            }
        }

        return convertView;
    }

    /**
     * The name is only stored here; the header shows it on its next bind in getView.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public void onClick(View v) {

        // A CheckBox has already toggled itself when its click listener runs, so the checkbox
        // cases read the new state, while the row-text cases flip the checkbox themselves before
        // reporting it.
        switch (v.getId()) {
            case R.id.clusterVehiclesCheckBox:
                System.out.println("clusterVehiclesCheckBox " + clusterVehiclesCheckbox.isChecked());
                ((MapsActivity) activity).shouldClusterStateChange(clusterVehiclesCheckbox.isChecked());
                break;
            case R.id.clusterVehiclesRowText:
                if (clusterVehiclesCheckbox.isChecked())
                    clusterVehiclesCheckbox.setChecked(false);
                else
                    clusterVehiclesCheckbox.setChecked(true);
                System.out.println("clusterVehiclesCheckBox " + clusterVehiclesCheckbox.isChecked());
                ((MapsActivity) activity).shouldClusterStateChange(clusterVehiclesCheckbox.isChecked());
                break;
            // Reads the clicked view rather than the stored field, then saves the state under the
            // same key that getView reads and tells MapsActivity.
            case R.id.showTracksCheckBox:
                if (((CheckBox)v).isChecked()) {
                    //present name on map
                    editor.putBoolean("showTracksNameOnMap", true).apply();
                    ((MapsActivity) activity).showTracksFlagChanged(true);
                }else{
                    // don't show name on map
                    editor.putBoolean("showTracksNameOnMap", false).apply();
                    ((MapsActivity) activity).showTracksFlagChanged(false);
                }
                break;
            // This id is the text of the track-names row; entry rows use the same id but never get
            // this listener.
            case R.id.rowText:
                if (showTracksCheckbox.isChecked()){
                    showTracksCheckbox.setChecked(false);
                    // don't show name on map
                    editor.putBoolean("showTracksNameOnMap", false).apply();
                    ((MapsActivity) activity).showTracksFlagChanged(false);
                }else {
                    showTracksCheckbox.setChecked(true);
                    //present name on map
                    editor.putBoolean("showTracksNameOnMap", true).apply();
                    ((MapsActivity) activity).showTracksFlagChanged(true);
                }
                break;
        }

    }

    /**
     * Updates only the checkbox; unlike a click, it neither calls shouldClusterStateChange nor
     * touches preferences, and it needs the clustering row to have been inflated.
     */
    public void setShouldClusterCheckbox(boolean cluster) {
        clusterVehiclesCheckbox.setChecked(cluster);
    }

    private class ViewHolder
    {
        public TextView name, organization;
        public TextView title;
        public ImageView icon;
        public CheckBox clusterVehiclesCheckbox;
        public CheckBox showTracksCheckbox;
    }
}
