package com.evmetor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.database.EvmetorSQLOpenHelper;
import com.evmetor.ui.document.DocumentActivity;
import com.evmetor.ui.root.EvmetorRootActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A shortcut opens its document for the profile that made it, and the library for anyone else. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsActivityTest {

    @After
    public void closeDatabase() {
        EvmetorSQLOpenHelper.instance.close();
        EvmetorSQLOpenHelper.instance = null;
    }

    private Intent opened(String shortcutProfileId) {
        ContentValues me = new ContentValues();
        me.put("profile_id", "p-1");
        me.put("me", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(EvmetorContentProvider.PROFILE_ME_CONTENT_URI, me);
        Intent shortcut = new Intent("com.evmetor.DOCUMENT", Uri.withAppendedPath(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, "7"))
                .setClassName("com.evmetor", "com.evmetor.ShortcutsActivity")
                .putExtra("com.evmetor.PROFILE.ID", shortcutProfileId);
        ShortcutsActivity activity = Robolectric.buildActivity(ShortcutsActivity.class, shortcut).setup().get();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aDocumentShortcutOpensTheDocumentForItsProfile() {
        Intent next = opened("p-1");
        assertEquals(DocumentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Uri.withAppendedPath(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, "7"), next.getParcelableExtra("documentId"));
    }

    @Test
    public void anotherProfilesShortcutOpensTheLibrary() {
        assertEquals(EvmetorRootActivity.class.getName(), opened("p-2").getComponent().getClassName());
    }
}
