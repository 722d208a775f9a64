/*
 * Wraps one mutable string value and offers text helpers on it: splitting at the first separator,
 * placing a parsed time-of-day relative to a reference date, probing drive-letter prefixes for an
 * existing file, and re-encoding to single-byte characters. Every helper reads the value given to
 * setValue, so it must be set first; getHead and getTail return null while it is null.
 */
package il.co.galvonia.isrclient.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

class Ztring {

    private final static char Alef = 'א';
    private final static char Tav = 'ת';

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String Value) {

        this.value = Value;
    }

    /**
     * Splits at the first occurrence only, into at most two parts: "a=b=c" with "=" gives ["a",
     * "b=c"]; a null or absent separator gives the whole value, and "" gives ["", value].
     */
    private String[] split(String sep) {
        if (value == null)
            return null;
        int index = sep==null? -1 : value.indexOf(sep);
        if (index<0)
            return new String[]{value};
        return new String[]{value.substring(0, index),
                value.substring(index+sep.length())};
    }

    public String getHead(String sep) {
        return value==null? null : split(sep)[0];
    }

    /**
     * Returns null both when the value is null and when the separator is not found.
     */
    public String getTail(String sep) {
        if (value == null)
            return null;
        String[] s = split(sep);
        return s.length<2? null : s[1];
    }

    /**
     * Takes only hour, minute and second from the parsed value and places them on the calendar day
     * of before, with milliseconds cleared.
     */
    public ZDate  parseTime(String pattern, Date before) {
        Date dateTime = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            dateTime = format.parse(value);
            Calendar beforeDate = Calendar.getInstance();
            beforeDate.setTime(before);
            Calendar afterDate = (Calendar) beforeDate.clone();
            Calendar date = (Calendar) beforeDate.clone();
            date.setTime(dateTime);
            int hour = date.get(Calendar.HOUR_OF_DAY);
            afterDate.set(Calendar.HOUR_OF_DAY, hour);
            afterDate.set(Calendar.MINUTE, date.get(Calendar.MINUTE));
            afterDate.set(Calendar.SECOND, date.get(Calendar.SECOND));
            afterDate.set(Calendar.MILLISECOND, 0);
            int beforeHour = beforeDate.get(Calendar.HOUR_OF_DAY);
            // A time more than one hour earlier than before's hour counts as the next day: before
            // 23:30 and parsed 00:10 gives the following day. The else branch holds only when
            // before's hour is 0 and the parsed hour is 23, which moves back one day.
            if(hour<beforeHour-1) {
                afterDate.add(Calendar.DAY_OF_MONTH, 1);
            }
            else if(beforeHour<=hour-23)
                afterDate.add(Calendar.DAY_OF_MONTH, -1);
            dateTime = new ZDate(afterDate.getTime());
        } catch (ParseException e) {
            // On a parse failure dateTime is still null, and that null is what gets wrapped in
            // ZDate.
            e.printStackTrace();
        }
        return new ZDate(dateTime);
    }

    public String prefixDevice() {
        // Tries "c:" through "z:" in front of the value and returns the first path that exists, or
        // null if none does.
        for(char c='c'; c<='z'; c++) {
            String s = c + ":" + value;
            if(new File(s).exists())
                return s;
        }
        return null;
    }

    /**
     * Encodes with the given charset and decodes as ISO-8859-1, so every byte becomes one char in
     * 0–255; "é" in UTF-8 thus becomes two chars.
     */
    public String toAscii(String charset) throws UnsupportedEncodingException {
        byte[] bytes = value.getBytes(charset);
        return new String(bytes, "ISO-8859-1");
    }

}
