/*
 * Sorts vehicle JSON objects by their "vid" string. The string is split into runs of digits and
 * runs of other characters, and the runs are compared pairwise. Digit runs are compared by numeric
 * size without parsing them, so runs of any length cannot overflow. The first unequal pair decides
 * the order. If every pair is equal, the vid with runs left over sorts last. If both run out
 * together, plain String order settles it.
 */
package il.co.galvonia.isrclient.Utils;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Orders vehicles by vid in natural order: runs of digits compare as numbers, so "T2" comes
 * before "T10", and other runs compare as text. Vids equal that way, e.g. "T01" and "T1", fall
 * back to plain text order, so the order is total.
 */
public class AlphanumComparator implements Comparator<JSONObject> {

    @Override
    public int compare(JSONObject o1, JSONObject o2) {
        // A missing "vid" reads as "", so the loop never runs. Two missing vids compare as 0, and
        // a missing vid sorts before any present one.
        String s1 = o1.optString("vid"), s2 = o2.optString("vid");
        int i = 0, j = 0;
        while (i < s1.length() && j < s2.length()) {
            String c1 = chunk(s1, i), c2 = chunk(s2, j);
            i += c1.length();
            j += c2.length();
            int res;
            if (isDigit(c1.charAt(0)) && isDigit(c2.charAt(0))) {
                // Once leading zeros are stripped, a longer digit run is the larger number, and
                // runs of equal length compare correctly as text. For example, "2" against "10"
                // gives 1 - 2 = -1. An all-zero run such as "00" becomes "", so it equals "0".
                c1 = c1.replaceFirst("^0+", "");
                c2 = c2.replaceFirst("^0+", "");
                res = c1.length() != c2.length() ? c1.length() - c2.length() : c1.compareTo(c2);
            } else {
                // A mixed pair (digits against text) or a text pair compares by UTF-16 code units,
                // so upper case sorts before lower case.
                res = c1.compareTo(c2);
            }
            if (res != 0)
                return res;
        }
        // Every compared pair was equal but s1 has runs left, as with "T1A" against "T1", so s1
        // sorts after s2.
        if (i < s1.length())
            return 1;
        if (j < s2.length())
            return -1;
        // Only vids that are equal run for run reach this line. For "T01" against "T1", '0' is
        // below '1', so "T01" comes first.
        return s1.compareTo(s2);
    }

    /**
     * The run of digits or of other characters that starts at index.
     */
    private static String chunk(String s, int index) {
        // Precondition: index is inside s. The caller's loop condition guarantees this.
        boolean digits = isDigit(s.charAt(index));
        int end = index + 1;
        while (end < s.length() && isDigit(s.charAt(end)) == digits)
            end++;
        return s.substring(index, end);
    }

    // ASCII digits only, so a digit run always sorts the same way against any text run.
    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }
}
