/*
 * Geocodes a free-text address on a new thread and reports the first match to a Handler, whose
 * thread receives the result as a Message. Both the listener form (API 33 and up) and the blocking
 * form end in sendResult. Every outcome sends exactly one message, and failures arrive as empty
 * coordinates rather than as an exception.
 */
package il.co.galvonia.isrclient.il.co.galvonia.isrclient.UI;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Looks an address up off the main thread and sends the handler a message with what 1 and a
 * bundle of "lat", "lon" and "address" (the address lines joined). "lat" and "lon" are empty when
 * nothing is found or the lookup fails.
 */
public class GeocodingLocation {

    public static void getAddressFromLocation(final String locationAddress, final Context context, final Handler handler) {
        // A new thread is started on every call, so calls made close together may report in any
        // order.
        new Thread() {
            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API 33 the blocking lookup is deprecated; the listener form replaces it.
                    geocoder.getFromLocationName(locationAddress, 1, new Geocoder.GeocodeListener() {
                        @Override
                        public void onGeocode(List<Address> addresses) {
                            sendResult(handler, addresses);
                        }

                        @Override
                        public void onError(String errorMessage) {
                            sendResult(handler, null);
                        }
                    });
                } else {
                    List<Address> addresses = null;
                    try {
                        // Before API 33 this call blocks, which is why it runs on the thread
                        // above. An IOException leaves addresses null, which is then reported as
                        // no match.
                        addresses = geocoder.getFromLocationName(locationAddress, 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    sendResult(handler, addresses);
                }
            }
        }.start();
    }

    private static void sendResult(Handler handler, List<Address> addresses) {
        String lat = "", lon = "", text = "";
        // Null and an empty list are handled the same way: all three strings stay "".
        if (addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            lat = String.valueOf(address.getLatitude());
            lon = String.valueOf(address.getLongitude());
            // The address lines are joined with ", ". Lines "A" and "B" give "A, B". When there
            // are no lines, the maximum index is -1, so text stays "".
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                text += (i > 0 ? ", " : "") + address.getAddressLine(i);
        }
        Bundle bundle = new Bundle();
        bundle.putString("lat", lat);
        bundle.putString("lon", lon);
        bundle.putString("address", text);
        // The message comes from the global pool and is bound to handler. sendToTarget queues it
        // on that handler's looper.
        Message message = Message.obtain(handler, 1);
        message.setData(bundle);
        message.sendToTarget();
    }
}
