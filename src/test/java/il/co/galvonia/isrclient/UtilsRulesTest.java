/*
 * Robolectric unit tests of the static Utils helpers and AlphanumComparator, fed JSON vehicle
 * records built inline. setUp gives Utils the Robolectric application as its context. It also
 * fixes the default time zone to UTC for each test, and the zone is put back afterwards so
 * formatted times don't vary by machine.
 */
package il.co.galvonia.isrclient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import il.co.galvonia.isrclient.Utils.AlphanumComparator;
import il.co.galvonia.isrclient.Utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    /**
     * JUnit builds a new instance for each test, so this captures the zone from before setUp
     * changes it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        Utils.context = RuntimeEnvironment.getApplication();
        // UTC keeps the expected time strings in times independent of the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /** The JSON getters give "", -1 or null for a missing object, a missing field or a JSON null. */
    @Test
    public void jsonGettersOnMissingAndNull() throws Exception {
        // One record holds a string, a JSON null, a long, a non-numeric text, a double, an object,
        // an empty trackState and an alertRegion.
        JSONObject o = json("{\"s\":\"x\",\"n\":null,\"l\":7,\"w\":\"abc\",\"d\":2.5,\"o\":{\"a\":1},\"trackState\":{},\"alertRegion\":{\"currentRegion\":\"Gush Dan\"}}");
        assertEquals("x", Utils.getStringField(o, "s"));
        assertEquals("", Utils.getStringField(o, "n"));
        assertEquals("", Utils.getStringField(o, "none"));
        assertEquals("", Utils.getStringField(null, "s"));
        assertEquals(7, Utils.getLongField(o, "l"));
        // A JSON null or a text that isn't a number gives -1, the same as a missing field or a
        // null object.
        assertEquals(-1, Utils.getLongField(o, "n"));
        assertEquals(-1, Utils.getLongField(o, "w"));
        assertEquals(-1, Utils.getLongField(null, "l"));
        assertEquals(2.5, Utils.getDoubleField(o, "d"), 0);
        assertEquals(-1, Utils.getDoubleField(o, "none"), 0);
        assertEquals(-1, Utils.getDoubleField(o, "n"), 0);
        assertEquals(1, Utils.getJSONObjectField(o, "o").getInt("a"));
        assertNull(Utils.getJSONObjectField(o, "n"));
        assertNull(Utils.getJSONObjectField(o, "none"));
        // getAlertRegion reads currentRegion inside alertRegion; getTrackState gives "" for an
        // empty trackState object.
        assertEquals("Gush Dan", Utils.getAlertRegion(o));
        assertEquals("", Utils.getAlertRegion(json("{}")));
        assertEquals("", Utils.getTrackState(o));
    }

    /** parseTaxiState maps each known code to its text, other codes to unknown and a missing one to "". */
    @Test
    public void taxiStateCodes() throws Exception {
        // The two arrays pair by index. Code 8 has no text of its own and falls to Unknown, and
        // the first pair has no taxiState at all.
        String[] texts = {"", "Unknown", "Free", "Busy", "Driving to address", "Driving to destination", "Down", "Unknown"};
        String[] codes = {"", "0", "1", "2", "4", "16", "32", "8"};
        for (int i = 0; i < codes.length; i++) {
            JSONObject o = json(codes[i].isEmpty() ? "{}" : "{\"taxiState\":" + codes[i] + "}");
            // parseTaxiState writes its result into the same record as parsedTaxiState, which is
            // read back below.
            Utils.parseTaxiState(o);
            assertEquals(codes[i], texts[i], o.getString("parsedTaxiState"));
        }
    }

    /** Temperatures: one sensor, several in order, °F for the US, a cut "(" suffix, a non-number, none, an empty list in en and he. */
    @Test
    public void temperaturesInfo() throws Exception {
        JSONObject one = json("{\"temperatureInfo\":[{\"sensorId\":\"T1\",\"sensorValue\":\"4.5(ok)\"}]}");
        JSONObject two = json("{\"temperatureInfo\":[{\"sensorId\":\"Front\",\"sensorValue\":\"-18.0\"},{\"sensorId\":\"Back\",\"sensorValue\":\"n/a\"}]}");
        // Celsius passes through unchanged; "us" in either case converts, as 4.5 × 9/5 + 32 =
        // 40.1. The "(ok)" suffix is cut before the number is read.
        assertEquals("T1: 4.5°C", Utils.getTemperaturesInfo(one, "IL"));
        assertEquals("T1: 40.1°F", Utils.getTemperaturesInfo(one, "us"));
        // A value that isn't a number keeps its text with a bare degree sign. Sensors join with ",
        // " in list order, and -18.0 × 9/5 + 32 gives -0.4.
        assertEquals("Front: -18.0°C, Back: n/a°", Utils.getTemperaturesInfo(two, "IL"));
        assertEquals("Front: -0.4°F, Back: n/a°", Utils.getTemperaturesInfo(two, "US"));
        assertEquals("", Utils.getTemperaturesInfo(json("{}"), "IL"));
        assertEquals("", Utils.getTemperaturesInfo(null, "IL"));
        JSONObject empty = json("{\"temperatureInfo\":[]}");
        assertEquals("", Utils.getTemperaturesInfo(empty, "IL"));
        Locale locale = Locale.getDefault();
        // A Hebrew default locale leaves the text unchanged; the finally block puts the locale
        // back for later tests.
        Locale.setDefault(new Locale("he"));
        try {
            assertEquals("Front: -18.0°C, Back: n/a°", Utils.getTemperaturesInfo(two, "IL"));
            assertEquals("", Utils.getTemperaturesInfo(empty, "IL"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Location and temperature times format as dd/MM/yy-HH:mm:ss in the device zone, "" when missing. */
    @Test
    public void times() throws Exception {
        JSONObject o = json("{\"lastLocationChange\":1718000000000,\"lastTemperatureChange\":1717999000000}");
        // The two times differ by 1,000,000 ms, which is 16 min 40 s, so 06:13:20 becomes
        // 05:56:40.
        assertEquals("10/06/24-06:13:20", Utils.getTimeStamp(o));
        assertEquals("10/06/24-05:56:40", Utils.getLastTempTime(o));
        assertEquals("", Utils.getTimeStamp(json("{}")));
        // A JSON null time gives "", the same as a missing one.
        assertEquals("", Utils.getLastTempTime(json("{\"lastTemperatureChange\":null}")));
    }

    /** Up, Lost, NoIP and Off have their icons; any other or missing state has the undefined one. */
    @Test
    public void trackStateIcons() throws Exception {
        String[] states = {"Up", "Lost", "NoIP", "Off", "Down", null};
        // Down and a missing state both map to status_undefined.
        int[] icons = {R.drawable.status_up, R.drawable.status_lost, R.drawable.status_noip, R.drawable.status_off,
                R.drawable.status_undefined, R.drawable.status_undefined};
        for (int i = 0; i < states.length; i++) {
            JSONObject o = json(states[i] == null ? "{}" : "{\"trackState\":{\"trackStateName\":\"" + states[i] + "\"}}");
            assertEquals(icons[i], Utils.getVehicleTrackState(o));
            // getVehicleStateIcon must create its drawable from the same resource id that
            // getVehicleTrackState returns.
            assertEquals(icons[i], shadowOf(Utils.getVehicleStateIcon(o)).getCreatedFromResId());
        }
    }

    /** AlphanumComparator: digit runs compare as numbers, text as text, leading zeros break ties; a total order. */
    @Test
    public void alphanumOrder() throws Exception {
        // Expected order: "" first, then "01" before "1", equal numbers with the leading zero
        // first. "T2a" comes before "T10" since 2 < 10, digits come before letters so "T10"
        // precedes "Ta", and "Truck 7" comes before lowercase "a".
        List<String> expected = Arrays.asList("", "01", "1", "2", "10", "T", "T01", "T1", "T2", "T2a", "T10", "Ta", "Taxi 11", "Truck 7", "a");
        List<JSONObject> vehicles = new ArrayList<>();
        for (String vid : expected)
            vehicles.add(json("{}").put("vid", vid));
        // Reversing first means the sort has to move every element to reach the expected order.
        Collections.reverse(vehicles);
        AlphanumComparator comparator = new AlphanumComparator();
        vehicles.sort(comparator);
        List<String> sorted = new ArrayList<>();
        for (JSONObject v : vehicles)
            sorted.add(v.getString("vid"));
        assertEquals(expected, sorted);
        // Checks every pair for antisymmetry: compare(a, b) and compare(b, a) must have opposite
        // signs, or both be zero.
        for (JSONObject a : vehicles)
            for (JSONObject b : vehicles)
                assertEquals(Integer.signum(comparator.compare(a, b)), -Integer.signum(comparator.compare(b, a)));
    }
}
