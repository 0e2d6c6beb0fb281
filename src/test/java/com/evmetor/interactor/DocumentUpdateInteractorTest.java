/*
 * Checks that saving an edit that carries only identifiers writes those identifiers to the local
 * database. The test first inserts a confirmed document row through the content provider. It then
 * runs the update interactor synchronously and counts the identifier rows linked to the new
 * document's id. After each test the open helper's shared instance is closed and cleared, so the
 * next test opens a new one.
 */
package com.evmetor.interactor;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.database.EvmetorSQLOpenHelper;
import com.evmetor.model.DocumentX;
import com.evmetor.sdk.model.Document;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The document form's edit, through the interactor it uses (local step only; the push is not run). */
@RunWith(RobolectricTestRunner.class)
public class DocumentUpdateInteractorTest {

    final Context context = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() {
        EvmetorSQLOpenHelper.instance.close();
        EvmetorSQLOpenHelper.instance = null;
    }

    @Test
    public void identifiersAreUpdatedWithoutWebsites() throws Exception {
        ContentValues values = new ContentValues();
        values.put("fk_group_id", 0L);
        values.put("title", "Photosynthesis");
        values.put("created", 1L);
        values.put("metadata_state", DocumentX.MetadataState.CONFIRMED.toValue());
        Uri doc = context.getContentResolver().insert(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, values);

        Document edit = new Document.Builder().setIdentifiers(Map.of("doi", "10.1/x")).build();
        // Runnable::run executes submitted work on the calling thread, and the lambda executor
        // drops whatever it is given. The identifier write has therefore finished when
        // executeBlocking returns.
        new DocumentUpdateInteractor(context, null, Runnable::run, command -> { }, new Handler(Looper.getMainLooper()))
                .executeBlocking(new DocumentUpdateInteractor.Params(doc, edit, null, null));

        try (Cursor c = context.getContentResolver().query(EvmetorContentProvider.IDENTIFIERS_TO_DOCUMENT_CONTENT_URI,
                new String[]{"identifier_value"}, "fk_document_id=?", new String[]{doc.getLastPathSegment()}, null)) {
            // Exactly one row shows that the single doi entry was stored even though the edit sets
            // no websites.
            assertEquals(1, c.getCount());
        }
    }
}
