/*
 * Checks under Robolectric that the SDK's R and the app's R give the same ids for a sign-in layout
 * and theme, and that the SDK's string id names the expected entry in the app's resources. A
 * numeric id written into a profile photo URI must still name the intended drawable. If resource
 * ids shift, the last two asserts fail.
 */
package com.evmetor;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Numeric resource ids written in the code must name the resources they were written for. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void idsWrittenInTheCodeKeepTheirValues() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        assertEquals(com.evmetor.sdk.R.layout.activity_sign_in, R.layout.activity_sign_in);
        assertEquals(com.evmetor.sdk.R.style.EvmetorSDKTheme, R.style.EvmetorSDKTheme);
        // Looks up the name in the app's resources, so the SDK's id must resolve there as well.
        assertEquals("signin_button_text", resources.getResourceEntryName(com.evmetor.sdk.R.string.signin_button_text));
        // database/ProfilesTable.java: the deleted user's photo is android.resource://com.evmetor/2131231014
        assertEquals("drawable", resources.getResourceTypeName(2131231014));
        // The type and name are checked separately, so the same number pointing at a resource of
        // another type with that name also fails.
        assertEquals("deleted_profile_photo", resources.getResourceEntryName(2131231014));
    }
}
