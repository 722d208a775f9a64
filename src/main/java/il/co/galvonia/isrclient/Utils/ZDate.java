/*
 * Wraps a millisecond timestamp as a Date that formats itself with a pattern string.
 */
package il.co.galvonia.isrclient.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A Date that formats itself in the device's time zone and locale.
 */
public class ZDate extends Date {

    public ZDate(long time) {
        super(time);
    }

    public ZDate(Date date) {
        super(date.getTime());
    }

    /**
     * @param pattern - a SimpleDateFormat pattern, e.g. "dd/MM/yy-HH:mm:ss".
     */
    public String format(String pattern) {
        // A new formatter is made on every call, so it picks up the device's default time zone and
        // locale as they are at that moment.
        return new SimpleDateFormat(pattern).format(this);
    }
}
