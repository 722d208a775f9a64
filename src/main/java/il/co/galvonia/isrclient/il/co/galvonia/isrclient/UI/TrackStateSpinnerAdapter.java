/*
 * Shows a list of strings in a spinner and gives the closed spinner and each drop-down row the
 * same look: a fixed background, line spacing and text size from dimension resources, and a text
 * color chosen by position. Both view callbacks go through getCustomView, which inflates a new
 * view on every call and does not reuse convertView.
 */
package il.co.galvonia.isrclient.il.co.galvonia.isrclient.UI;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import il.co.galvonia.isrclient.R;

import java.util.List;

public class TrackStateSpinnerAdapter extends ArrayAdapter<String> {

    Context context;
    List<String> values;

    public TrackStateSpinnerAdapter(Context context, int textViewResourceId, List<String> values)
    {
        super(context, textViewResourceId, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return getCustomView(position, convertView, parent);
    }

    /**
     * Every view is new, so positions without a case, such as 0 or anything above 5, keep the
     * layout's default text color and need no reset.
     */
    public View getCustomView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View mySpinner = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
        TextView textView = (TextView) mySpinner.findViewById(android.R.id.text1);
        textView.setText(values.get(position));
        textView.setBackgroundColor(0xFFC5CCD9);
        TypedValue value = new TypedValue ();
        context.getResources().getValue(R.dimen.trackStateSpinnerLineSpace, value, true);
        // Adds 20 pixels of extra spacing and multiplies the line height by the dimension's float
        // value; the same TypedValue is then reused for the text size, which setTextSize takes in
        // scaled pixels.
        textView.setLineSpacing(20, value.getFloat());
        context.getResources().getValue(R.dimen.trackStateSpinnerTextSize, value, true);
        textView.setTextSize(value.getFloat());

        switch (position){
            case 1:
                // Set the text color of textview
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    textView.setTextColor(ContextCompat.getColor(context, android.R.color.holo_green_dark));
                }
                break;
            case 2:
                // Set the text color of textview
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    textView.setTextColor(ContextCompat.getColor(context, android.R.color.holo_blue_dark));
                }
                break;
            case 3:
                // Set the text color of textview
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    textView.setTextColor(ContextCompat.getColor(context, android.R.color.holo_orange_dark));
                }
                break;
            case 4:
                // Set the text color of textview
                textView.setTextColor(0xAFF5F900);
                break;
            case 5:
                // Set the text color of textview
                textView.setTextColor(0xff000000);
                break;
        }

        return mySpinner;
    }
}
