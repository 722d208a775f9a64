/*
 * Holds the organization name suggestions as a plain ArrayAdapter under its own type.
 */
package il.co.galvonia.isrclient.il.co.galvonia.isrclient.UI;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Organization name suggestions; the list handling and filtering are ArrayAdapter's.
 */
public class ChooseOrganizationAdapter<T> extends ArrayAdapter<T> {

    public ChooseOrganizationAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }
}
