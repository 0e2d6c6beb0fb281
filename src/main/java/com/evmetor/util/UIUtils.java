/*
 * Formatting helpers for the UI: theme and density pixel sizes, author and tag lists, durations,
 * relative times and byte sizes, each as a stateless static method built on Android resources.
 */
package com.evmetor.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;

import com.evmetor.R;
import com.evmetor.sdk.model.Person;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class UIUtils {

	/**
	 * Resolves the theme's actionBarSize attribute to pixels, returning 0 when the context, theme
	 * or attribute array is missing, or when the attribute is unset because the default is 0.
	 */
	public static int calculateActionBarSize(Context context) {
		final int[] attribute = new int[] { R.attr.actionBarSize };
		if (context == null) {
			return 0;
		}

		final Resources.Theme curTheme = context.getTheme();
		if (curTheme == null) {
			return 0;
		}

		final TypedArray arr = curTheme.obtainStyledAttributes(attribute);
		if (arr == null) {
			return 0;
		}

		final float size = arr.getDimension(0, 0);
		arr.recycle();
		return (int) size;
	}

	/**
	 * Converts from device independent pixels to actual pixels.
	 */
	public static float dpToPx(float dp) {
		// Uses the system display density rather than a context's, so 10 dp at density 2.0 gives
		// 20 px.
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}

	/**
	 * Family name followed by the first letter of the given name, so Curie and Marie give Curie M;
	 * an empty given name leaves the family name alone.
	 */
	public static String formatAuthorName(Person author) {
		final String givenName = author.firstName;
		final String familyName = author.lastName;
		final StringBuilder authorShortNameString = new StringBuilder();
		authorShortNameString.append(familyName);
		if (!TextUtils.isEmpty(givenName)) {
			authorShortNameString.append(" ");
			authorShortNameString.append(givenName.substring(0, 1));
		}
		return authorShortNameString.toString();
	}

	/**
	 * Appends every author to the given builder, separated by ", ", and returns all of its contents.
	 */
	public static String formatAuthorsString(final List<Person> authors, StringBuilder builder) {
		// Existing builder contents are kept and appear at the front of the returned string.
		for (int i = 0; i < authors.size(); i++) {
			if (i > 0) {
				builder.append(", ");
			}
			builder.append(formatAuthorName(authors.get(i)));
		}
		return builder.toString();
	}

	public static String formatAuthorsString(Resources res, final List<Person> authors, int maxAuthors) {
		return formatAuthorsString(res, authors, maxAuthors, new StringBuilder());
	}

	/**
	 * Writes at most maxAuthors names, then adds the et al string if any were left out; with five
	 * authors and a limit of three the result is A, B, C, et al.
	 */
	public static String formatAuthorsString(Resources res, final List<Person> authors, int maxAuthors, StringBuilder builder) {
		int len = authors.size();
		int count = 0;
		for (int i = 0; i < Math.min(len, maxAuthors); i++, count++) {
			Person author = authors.get(i);
			if (i > 0) {
				builder.append(", ");
			}
			builder.append(formatAuthorName(author));
		}

		if (count < len) {
			builder.append(", ");
			builder.append(res.getString(R.string.et_al));
		}
		return builder.toString();
	}

	/**
	 * Joins tags with ", "; an empty list gives an empty string.
	 */
	public static String formatTagsList(List<String> tags) {
		final StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (String tag : tags) {
			if (!first) {
				builder.append(", ");
			}

			builder.append(tag);
			first = false;
		}
		return builder.toString();
	}

	/**
	 * Minutes are not wrapped into hours, so 3,700,000 ms gives 61 min, 40 sec, and 125,000 ms
	 * gives 2 min, 5 sec.
	 */
	public static String formatTime(long durationInMillis) {
		return String.format("%d min, %d sec",
				TimeUnit.MILLISECONDS.toMinutes(durationInMillis),
				TimeUnit.MILLISECONDS.toSeconds(durationInMillis)
						- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationInMillis)));
	}

	/**
	 * Times in the future give a negative difference and fall into just now.
	 */
	public static String getTimeFromNowString(Resources resources, long time) {
		final long now = System.currentTimeMillis();
		final long diffInSec = (now - time) / 1000; // In sec
		if (diffInSec < 5) {
			return resources.getString(R.string.time_from_now_just_now);
		}
		if (diffInSec < 60) {
			return resources.getQuantityString(R.plurals.time_from_now_seconds, (int) diffInSec, diffInSec)
					+ resources.getString(R.string.news_feed_new_status_ago);
		}
		final long diffInMin = diffInSec / 60;
		if (diffInMin < 60) {
			return resources.getQuantityString(R.plurals.time_from_now_minutes, (int) diffInMin, diffInMin)
					+ resources.getString(R.string.news_feed_new_status_ago);
		}
		long diffInHours = diffInMin / 60;
		if (diffInHours == 0) {
			diffInHours = 1; // make sure no 0 hours - force to 1
		}
		if (diffInHours < 24) {
			return resources.getQuantityString(R.plurals.time_from_now_hours, (int) diffInHours, diffInHours)
					+ resources.getString(R.string.news_feed_new_status_ago);
		}
		final long diffInDays = diffInHours / 24;
		// 24 to 47 hours show as yesterday, 2 to 7 days as a count, and 8 days or more as a date
		// in the default time zone.
		if (diffInDays < 2) {
			return resources.getString(R.string.time_from_now_yesterday);
		}
		if (diffInDays < 8) {
			return resources.getQuantityString(R.plurals.time_from_now_days, (int) diffInDays, diffInDays)
					+ resources.getString(R.string.news_feed_new_status_ago);
		}
		final SimpleDateFormat SDF = new SimpleDateFormat("dd/MM/yyyy");
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return SDF.format(calendar.getTime());
	}

	public static String toHumanString(long sizeInBytes) {
		// Integer division runs before the float conversion, so 1536 bytes gives 1 KB and anything
		// under 1024 bytes gives 0 KB.
		float sizeInKb = sizeInBytes / 1024;
		if (sizeInKb < 1024) {
			return String.format("%.0f KB", sizeInKb);
		}
		// 5,000,000 bytes becomes 4882 KB, then 4.77 MB.
		float sizeInMb = sizeInKb / 1024;
		if (sizeInMb < 1024) {
			return String.format("%.2f MB", sizeInMb);
		}
		float sizeInGb = sizeInMb / 1024;
		return String.format("%.2f GB", sizeInGb);
	}

}
