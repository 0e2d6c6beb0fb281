/*
 * Writes nullable values to a Parcel as an int presence flag (1 present, 0 null), followed by the
 * value only when it is present, and reads them back the same way. The Parcel has no field names,
 * so each read method must be called in the same order as the matching write.
 */
package com.evmetor.sdk.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Writes and reads values that may be null: a presence flag, then the value.
 */
public class ParcelableUtils {

    /**
     * Writes the flag and returns whether the value should follow, so callers write the value only
     * after a 1.
     */
    private static boolean writePresence(Parcel parcel, Object value) {
        parcel.writeInt(value == null ? 0 : 1);
        return value != null;
    }

    private static boolean readPresence(Parcel parcel) {
        // Any flag other than 1 reads as absent, and then no value is consumed.
        return parcel.readInt() == 1;
    }

    public static void writeOptionalStringToParcel(Parcel parcel, String value) {
        if (writePresence(parcel, value)) {
            parcel.writeString(value);
        }
    }

    public static String readOptionalStringFromParcel(Parcel parcel) {
        return readPresence(parcel) ? parcel.readString() : null;
    }

    public static void writeOptionalBooleanToParcel(Parcel parcel, Boolean value) {
        if (writePresence(parcel, value)) {
            // Stored as an int, not a boolean: true as 1, false as 0. For example, false writes 1
            // then 0.
            parcel.writeInt(value ? 1 : 0);
        }
    }

    public static Boolean readOptionalBooleanFromParcel(Parcel parcel) {
        return readPresence(parcel) ? parcel.readInt() == 1 : null;
    }

    public static void writeOptionalIntegerToParcel(Parcel parcel, Integer value) {
        if (writePresence(parcel, value)) {
            parcel.writeInt(value);
        }
    }

    public static Integer readOptionalIntegerFromParcel(Parcel parcel) {
        return readPresence(parcel) ? parcel.readInt() : null;
    }

    public static void writeOptionalDateToParcel(Parcel parcel, Date value) {
        if (writePresence(parcel, value)) {
            // Only the epoch milliseconds are kept; for example, new Date(0) writes 1 then 0L.
            parcel.writeLong(value.getTime());
        }
    }

    public static Date readOptionalDateFromParcel(Parcel parcel) {
        return readPresence(parcel) ? new Date(parcel.readLong()) : null;
    }

    public static void writeOptionalParcelableToParcel(Parcel parcel, Parcelable value, int flags) {
        if (writePresence(parcel, value)) {
            parcel.writeParcelable(value, flags);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Parcelable> T readOptionalParcelableFromParcel(Parcel parcel, ClassLoader classLoader) {
        // The unchecked cast is resolved only at the caller's assignment, so a wrong T shows up
        // there as a ClassCastException.
        return readPresence(parcel) ? (T) parcel.readParcelable(classLoader) : null;
    }
}
