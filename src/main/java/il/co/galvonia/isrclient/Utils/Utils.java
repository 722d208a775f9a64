/*
 * Static helpers that pull typed values out of org.json objects with fixed fallbacks ("" for
 * strings, -1 for numbers, null for objects) and turn vehicle-status JSON into display text,
 * drawables and resource ids. The higher-level readers (taxi state, track state, alert region,
 * temperatures, timestamps) build on these field getters, so a missing or null field mostly yields
 * the fallback rather than an exception. The static context must be assigned before parseTaxiState
 * or getVehicleStateIcon is called, since both read resources through it. Two overloads read a
 * whole stream into one string.
 */
package il.co.galvonia.isrclient.Utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import il.co.galvonia.isrclient.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Shared Android context used to resolve strings and drawables; as a static field it is null
     * until some caller assigns it, so it must be set before any resource lookup here.
     */
    public static Context context;

    /**
     * Returns "" when the object is null, the field is absent or holds JSON null, or getString
     * throws; callers cannot tell these cases from a real empty string.
     */
    public static String getStringField(JSONObject object, String field) {
        String res = "";
        try {
            if (object != null &&
                    !object.isNull(field)) {
                res = object.getString(field);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Uses -1 as the no-value result for a null object, a missing or null field, or a value
     * getLong rejects; in the last case the raw text goes to log, which does nothing. A stored -1
     * looks the same as a missing field, and getTimeStamp and getLastTempTime treat it as missing.
     */
    public static long getLongField(JSONObject object, String field) {
        long res = -1;
        try {
            if (object != null &&
                    !object.isNull(field)) {
                res = object.getLong(field);
            }
        } catch (JSONException e) {
            log( "test wrong long: " + getStringField(object, field));
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Unlike the other getters it has no null or isNull check: a missing or null field makes
     * getDouble throw, which is caught and yields -1.
     */
    public static double getDoubleField(JSONObject object, String field) {

        double res = -1;
        try {
            res = object.getDouble(field);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Only parseTaxiState uses this, where -1 marks a missing, null or non-int taxiState.
     */
    private static int getIntField(JSONObject object, String field) {
        int res = -1;
        try {
            if ((object != null) && (!object.isNull(field)))
                res = object.getInt(field);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns null for a null object, a missing or null field, or a failed lookup; the cast
     * expects the field to hold a nested object.
     */
    public static JSONObject getJSONObjectField(JSONObject object, String field) {
        JSONObject res = null;
        try {
            if ((object != null) && (!object.isNull(field))) {
                res = (JSONObject) object.get(field);
            }
        } catch (JSONException ignore) {
        }
        return res;
    }
    // The sensor value with its degree unit.
    private static String getSensorValue(String value, String region) {
        double sensorValue;
        try {
            // A value that does not parse as a number is shown as-is with a bare degree sign and
            // no unit, e.g. "n/a" becomes "n/a°".
            sensorValue = Double.valueOf(value);
        } catch (NumberFormatException ignore) {
            return value + "°";
        }
        // Only region "US" (any case) gets Fahrenheit; every other region, including "", keeps
        // Celsius. For "20": US gives "68.0°F", otherwise "20.0°C", since the double is printed
        // with its decimal.
        return "US".equalsIgnoreCase(region) ? toFahrenheit(sensorValue) + "°F" : sensorValue + "°C";
    }

    // Converts °C to °F.
    public static double toFahrenheit(double celsius) {
        // Floors the result to one decimal place, downward also for negatives: 25 gives 77.0, and
        // 36.6 gives 97.88 before flooring, so 97.8.
        return Math.floor((celsius * 9 / 5 + 32) * 10) / 10;
    }

    /**
     * Writes a localized label into the caller's jsonObject under "parsedTaxiState", changing that
     * object in place; needs context set. The handled states are single bit values (1, 2, 4, 16,
     * 32); any other number, including a combination such as 3, gets the unknown label.
     */
    public static void parseTaxiState(JSONObject jsonObject) {
        int taxiState = getIntField(jsonObject, "taxiState");
        try {
            switch (taxiState) {
                // -1 comes from getIntField when taxiState is missing, null or not an int, and
                // maps to an empty label rather than the unknown one.
                case -1:
                    jsonObject.put("parsedTaxiState", "");
                    break;
                case 0:
                    jsonObject.put("parsedTaxiState", context.getString(R.string.taxiStateUnknown));
                    break;
                case 1:
                    jsonObject.put("parsedTaxiState", context.getString(R.string.taxiStateFree));
                    break;
                case 2:
                    jsonObject.put("parsedTaxiState", context.getString(R.string.taxiStateBusy));
                    break;
                case 4:
                    jsonObject.put("parsedTaxiState", context.getString(R.string.taxiStateDrivingToAddress));
                    break;
                case 16:
                    jsonObject.put("parsedTaxiState", context.getString(R.string.taxiStateDrivingToDestination));
                    break;
                case 32:
                    jsonObject.put("parsedTaxiState", context.getString(R.string.taxiStateDown));
                    break;
                default:
                    jsonObject.put("parsedTaxiState", context.getString(R.string.taxiStateUnknown));
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when alertRegion or its currentRegion is missing or null.
     */
    public static String getAlertRegion(JSONObject jsonObject) {
        String alertRegion = "";
        JSONObject alertRegionObject = getJSONObjectField(jsonObject, "alertRegion");
        if (alertRegionObject != null) {
            alertRegion = getStringField(alertRegionObject, "currentRegion");
        }
        return alertRegion;
    }

    /**
     * Returns false on every path; the vehicleInfo lookup only feeds log, and a missing
     * vehicleInfo throws a JSONException that is swallowed.
     */
    public static boolean isVehicleNotActive(JSONObject jsonObject) {
        JSONObject vehicleInfoObject;
        try {
            vehicleInfoObject = (JSONObject) jsonObject.get("vehicleInfo");
            if ((vehicleInfoObject != null) && !"".equalsIgnoreCase(getStringField(vehicleInfoObject, "type"))) {
                log("vehicleInfo type: " + getStringField(vehicleInfoObject, "type"));
            }
        } catch (JSONException ignore) {
        }
        return false;
    }

    /**
     * Maps trackStateName to a drawable resource id; getTrackState falls back to "" rather than
     * null, so "" or any unlisted name reaches status_undefined. Names match case-sensitively, so
     * "up" is also undefined.
     */
    public static int getVehicleTrackState(JSONObject jsonObject) {
        int returnIcon;
        switch (getTrackState(jsonObject)) {
            case "Up":
                returnIcon = R.drawable.status_up;
                break;
            case "Lost":
                returnIcon = R.drawable.status_lost;
                break;
            case "NoIP":
                returnIcon = R.drawable.status_noip;
                break;
            case "Off":
                returnIcon = R.drawable.status_off;
                break;
            default:
                returnIcon = R.drawable.status_undefined;
                break;
        }
        return returnIcon;
    }

    public static String getTrackState(JSONObject jsonObject) {
        String result = "";
        JSONObject trackStateObject = getJSONObjectField(jsonObject, "trackState");
        if (trackStateObject != null) {
            result = getStringField(trackStateObject, "trackStateName");
        }
        return result;
    }

    /**
     * Builds one "id: value, id: value" line from the temperatureInfo array, returning "" for a
     * null object, a missing, null or empty array, or a field that is not an array.
     */
    public static String getTemperaturesInfo(JSONObject jsonObject,String region) {
        String res = "";
        if (jsonObject != null) {
            JSONArray jsonArray;
            try {
                if (jsonObject.isNull("temperatureInfo")) {
                    return res;
                }
                jsonArray = jsonObject.getJSONArray("temperatureInfo");
                if (jsonArray.length() == 0) {
                    return res;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
            // Hebrew (both the "he" and the older "iw" code) and Arabic locales take a separate
            // branch: it builds the list from the last sensor to the first and then reverses the
            // split pieces, so sensors A, B, C come out again as "A, B, C".
            String language = Locale.getDefault().getLanguage();
            if ("he".equalsIgnoreCase(language) || "iw".equalsIgnoreCase(language) || "ar".equalsIgnoreCase(language)) {
                String textString = "";
                try {
                    if (jsonArray.length() == 1) {
                        // Only a lone sensor has its value cut at the first "(", e.g. "21.5(ok)"
                        // becomes 21.5 before conversion; with several sensors the full text is
                        // passed on, so such a value takes the bare "°" form.
                        String[] arr = getStringField(jsonArray.getJSONObject(0), "sensorValue").split("\\(");
                        String sensorValue = arr[0];
                        textString = getStringField(jsonArray.getJSONObject(0), "sensorId") + ": " + getSensorValue(sensorValue,region);
                    } else {
                        for (int k = jsonArray.length() - 1; k > -1; k--) {
                            JSONObject jsonTempObject = jsonArray.getJSONObject(k);
                            textString += getStringField(jsonTempObject, "sensorId") + ": ";
                            textString += getSensorValue(getStringField(jsonTempObject, "sensorValue"),region) + ", ";
                        }
                        // Drops the trailing ", " left by the loop; the array has at least two
                        // elements here, so the string is long enough to cut.
                        textString = textString.substring(0, textString.length() - 2);
                    }
                    // Reversal works piece by piece on ", ", so an id or value that itself
                    // contains ", " is split into extra pieces that get reordered separately.
                    String[] tempTextArray = textString.split(", ");
                    for (int k = tempTextArray.length; k > 0; k--) {
                        res += tempTextArray[k - 1] + ", ";
                    }
                    res = res.substring(0, res.length() - 2);
                } catch (JSONException ignored) {
                    // If an element is not a JSON object, the text built so far, still in reversed
                    // order, becomes the result.
                    res = textString;
                }
            } else {
                try {
                    if (jsonArray.length() == 1) {
                        String[] arr = getStringField(jsonArray.getJSONObject(0), "sensorValue").split("\\(");
                        String sensorValue = arr[0];
                        res = getStringField(jsonArray.getJSONObject(0), "sensorId") + ": " + getSensorValue(sensorValue,region);
                    } else {
                        // Other locales keep array order: [{sensorId "T1", sensorValue "4"},
                        // {sensorId "T2", sensorValue "x"}] with region "IL" gives "T1: 4.0°C, T2:
                        // x°".
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject jsonTempObject = jsonArray.getJSONObject(j);
                            res += getStringField(jsonTempObject, "sensorId") + ": ";
                            res += getSensorValue(getStringField(jsonTempObject, "sensorValue"),region) + ", ";
                        }
                        res = res.substring(0, res.length() - 2);
                    }
                } catch (JSONException ignore) {
                }
            }
        }
        return res;
    }

    public static String getLastTempTime(JSONObject jsonObject) {
        long time = getLongField(jsonObject, "lastTemperatureChange");
        // -1 from getLongField means no timestamp and yields ""; otherwise the value is passed to
        // ZDate and formatted with the day-first pattern.
        if (time == -1)
            return "";
        else {
            ZDate zDate = new ZDate(time);
            return zDate.format("dd/MM/yy-HH:mm:ss");
        }
    }

    /**
     * Works like getLastTempTime but reads lastLocationChange.
     */
    public static String getTimeStamp(JSONObject jsonObject) {
        long time = getLongField(jsonObject, "lastLocationChange");
        if (time == -1)
            return "";
        else {
            ZDate zDate = new ZDate(time);
            return zDate.format("dd/MM/yy-HH:mm:ss");
        }
    }

    /**
     * Uses the same name-to-icon mapping as getVehicleTrackState but loads the Drawable through
     * the static context, which must already be set.
     */
    public static Drawable getVehicleStateIcon(JSONObject jsonObject) {
        Drawable returnIcon;
        switch (getTrackState(jsonObject)) {
            case "Up":
                returnIcon = ContextCompat.getDrawable(context, R.drawable.status_up);
                break;
            case "Lost":
                returnIcon = ContextCompat.getDrawable(context, R.drawable.status_lost);
                break;
            case "NoIP":
                returnIcon = ContextCompat.getDrawable(context, R.drawable.status_noip);
                break;
            case "Off":
                returnIcon = ContextCompat.getDrawable(context, R.drawable.status_off);
                break;
            default:
                returnIcon = ContextCompat.getDrawable(context, R.drawable.status_undefined);
                break;
        }
        return returnIcon;
    }

    // Logging is disabled.
    public static void log(String logMsg) {
    }

    /**
     * readLine strips line terminators and the pieces are joined directly, so "a\nb" comes back as
     * "ab"; reads to end of stream and leaves the reader open.
     */
    public static String readInputStream(InputStreamReader inputStreamReader) throws IOException {
        BufferedReader br = new BufferedReader(inputStreamReader);
        String readTextPiece;
        String readText = "";
        do {
            readTextPiece = br.readLine();
            if (readTextPiece != null)
                readText = readText + readTextPiece;
        } while (readTextPiece != null);
        return readText;
    }

    /**
     * Works like the reader overload, decoding the bytes with the platform default charset.
     */
    public static String readInputStream(InputStream inputStream) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        String readTextPiece;
        String readText = "";
        do {
            readTextPiece = br.readLine();
            if (readTextPiece != null)
                readText = readText + readTextPiece;
        } while (readTextPiece != null);
        return readText;
    }
}
