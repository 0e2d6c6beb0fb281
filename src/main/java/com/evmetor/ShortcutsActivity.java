/*
 * Checks the current profile against the one stored in the shortcut, then forwards to the library,
 * a document viewer or a folder view and finishes at once, so it shows no screen of its own. A
 * document shortcut's remote id becomes a local id through DatabaseUpdater before the document URI
 * is built; a folder shortcut's action and data pass unchanged to EvmetorRootActivity.
 */
package com.evmetor;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;

import com.evmetor.content.ProfileLoader;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.document.DocumentActivity;
import com.evmetor.ui.root.EvmetorRootActivity;

/**
 * Target of the app's document and folder shortcuts (actions com.evmetor.DOCUMENT and
 * com.evmetor.FOLDER, the item's URI with its remote id as data, the id of the profile that made
 * them as an extra).
 * A shortcut opens its item only for that profile; for anyone else it opens the library.
 */
public class ShortcutsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent shortcut = getIntent();
        // Null when the provider has no current profile, which sends the user to the library.
        Profile me = ProfileLoader.loadProfile(getContentResolver(), EvmetorContentProvider.PROFILE_ME_CONTENT_URI);
        // A shortcut without the profile extra never matches, since equals with null is false.
        if (me == null || !me.id.equals(shortcut.getStringExtra("com.evmetor.PROFILE.ID"))) {
            startActivity(EvmetorRootActivity.createIntent(this, false, false));
        } else if ("com.evmetor.DOCUMENT".equals(shortcut.getAction())) {
            // The shortcut names the document by its remote id; the provider takes the local one.
            long localId = new DatabaseUpdater(this).getDocumentLocalId(shortcut.getData().getLastPathSegment());
            startActivity(DocumentActivity.createIntentForViewingDocument(this,
                    ContentUris.withAppendedId(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, localId), false));
        } else {
            // EvmetorRootActivity opens the folder named by the FOLDER action and its data.
            startActivity(new Intent(shortcut.getAction(), shortcut.getData(), this, EvmetorRootActivity.class));
        }
        // Runs after every branch, so this activity does not stay in the back stack behind the
        // screen it started.
        finish();
    }
}
