package com.evmetor.model;

import com.evmetor.sdk.model.Employment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class MainEmploymentPicker {

	/**
	 * Picks which employment is the main employment of the user among all his employments.
	 * The order by which the employments are considered to be the main employment is:
	 * 1. The employment that has got the "isMainEmployment" = true.
	 * 2. Otherwise, an employment whose "endDate" is not set, the one with the latest "startDate" first.
	 * 3. Otherwise, the one with the latest "endDate".
	 *
	 * @param input Employments among which the main one is found.
	 * @return The employment that is the main employment, or null if there is none.
	 */
	public static Employment pickMainEmployment(List<Employment> input) {
        if(input == null || input.isEmpty()) {
            return null;
        }

		// Sort keys grow with how "main" an employment is. The last element after an ascending
		// sort wins.
		Comparator<Employment> comp = new Comparator<Employment>() {
			private int dateSortKey(Date date)
			{
				// a missing date is treated as the year 1900
				if (date == null)
				{
                    Calendar gc = new GregorianCalendar();
                    // Field 1 is Calendar.YEAR. The month and day stay those of the current date.
                    gc.set(1, 1900);
                    date = gc.getTime();
				}

                Calendar gc = new GregorianCalendar();
				gc.setTime(date);

				// MONTH is zero-based. Example: March 2015 gives 100 * 2015 + 2 = 201502.
				return 100 * gc.get(Calendar.YEAR) + gc.get(Calendar.MONTH);
			}

			private int employmentSortKey(Employment e) {
				if (e.isMainEmployment != null && e.isMainEmployment)
				{
					return Integer.MAX_VALUE;
				}

				int sortKey = dateSortKey(e.startDate);

				if (e.endDate == null)
				{
					// Multiplying by 1000 puts every open-ended employment above every ended one.
					// For example, 201502 becomes 201,502,000, while ended keys stay near 200,000.
					sortKey *= 1000;
				}
				else
				{
					sortKey = dateSortKey(e.endDate);
				}

				return sortKey;
			}

			@Override
			public int compare(Employment e1, Employment e2) {
				int d1 = employmentSortKey(e1);
				int d2 = employmentSortKey(e2);

				// All keys are positive, so the subtraction cannot overflow, even with
				// Integer.MAX_VALUE.
				return d1 - d2;
			}
		};

		List<Employment> employments = new ArrayList<Employment>(input);
		// Collections.sort is stable. When keys tie, the one later in the input ends up last and
		// is picked.
		Collections.sort(employments, comp);

		return employments.get(employments.size() - 1);
	}
}
