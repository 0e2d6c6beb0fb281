/*
 * Converts between Date and the API's UTC millisecond timestamp strings, using one pattern for
 * both directions.
 */
package com.evmetor.sdk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The web API's timestamps: ISO-8601 in UTC with milliseconds, e.g. 2016-03-01T12:30:00.000Z.
 */
public class DateUtils {

    /**
     * Builds a new formatter on every call because SimpleDateFormat keeps mutable state and is not
     * safe to share between threads. The US locale keeps the digits ASCII.
     */
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Example: new Date(0) gives "1970-01-01T00:00:00.000Z".
     */
    public static String formatEvmetorApiTimestamp(Date date) {
        return format().format(date);
    }

    /**
     * The trailing Z is a literal, so a string with a numeric offset such as +01:00 in its place
     * fails with ParseException.
     */
    public static Date parseEvmetorApiTimestamp(String timestamp) throws ParseException {
        return format().parse(timestamp);
    }
}
