/*
 * Shows the text column of a search-result cursor as plain one-line rows on a white background.
 * getView moves the adapter's cursor to each position, reads the value there, and reuses rows
 * through a holder.
 */
package il.co.galvonia.isrclient.il.co.galvonia.isrclient.UI;

import android.content.Context;
import android.database.MatrixCursor;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class TracksSearchListAdapter extends SimpleCursorAdapter {

    private TextView text;
    private final Context context;

    public TracksSearchListAdapter(Context context, int layout, MatrixCursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
    }

    @Override
    public int getCount() {
        // An adapter with no cursor reports an empty list instead of failing.
        return mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);

        // If the cursor can't move to the position, nothing is bound and convertView comes back as
        // given, possibly null.
        if (mCursor.moveToPosition(position)) {

            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
                holder = new ViewHolder();
                holder.vehicleName = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The column is looked up by name on every bind, so the cursor needs a column named
            // text.
            int tracksName_columnIndex = mCursor.getColumnIndex("text");

            String vehicleName = mCursor.getString(tracksName_columnIndex);
            holder.vehicleName.setText(vehicleName);

            holder.vehicleName.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));

        }

        return convertView;
    }

    private class ViewHolder
    {
        public TextView vehicleName;
    }
}
