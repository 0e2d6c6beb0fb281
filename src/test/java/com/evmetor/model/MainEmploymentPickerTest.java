/*
 * Checks that the main-employment picker returns the employment with the latest end date, not the
 * first or last in list order. The newer one is passed first, ahead of the one that ended earlier.
 */
package com.evmetor.model;

import static org.junit.Assert.assertSame;

import com.evmetor.sdk.model.Employment;

import org.junit.Test;

import java.util.Arrays;
import java.util.GregorianCalendar;

/** The current employment stored with the user's profile (DatabaseUpdater). */
public class MainEmploymentPickerTest {

    @Test
    public void theEmploymentEndedLastIsTheCurrentOne() {
        // Calendar months count from zero here, so 11 is the twelfth month and 2 the third.
        Employment endedDec2014 = new Employment(null, null, new GregorianCalendar(2010, 0, 1).getTime(),
                new GregorianCalendar(2014, 11, 1).getTime());
        Employment endedMar2015 = new Employment(null, null, new GregorianCalendar(2014, 11, 2).getTime(),
                new GregorianCalendar(2015, 2, 1).getTime());
        assertSame(endedMar2015, MainEmploymentPicker.pickMainEmployment(Arrays.asList(endedMar2015, endedDec2014)));
    }
}
