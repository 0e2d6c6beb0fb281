/*
 * Checks the library requests the sync makes against a local API server holding three documents
 * owned by the signed-in account. It covers paging with a limit, following the next-page
 * parameters, patching a document, and listing only documents modified after a given time. Setup
 * signs in with a password so the factory's requests carry the account's token. It then puts the
 * documents straight into the server's library, keyed by id. All three share one creation and
 * modification time, earlier than the modifiedSince used later.
 */
package com.evmetor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.evmetor.internal_sdk.RequestFactoryExImpl;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.DefaultRequestsFactory;
import com.evmetor.sdk.Evmetor;
import com.evmetor.sdk.EvmetorSettings;
import com.evmetor.sdk.Request;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.request.endpoint.DocumentEndpoint;
import com.evmetor.sdk.request.endpoint.OAuthTokenEndpoint;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import apiserver.ApiServer;

/** The web API calls the sync makes (RequestsFactoryEx), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SyncRequestsTest {

    private ApiServer server;
    private String me;
    private RequestsFactoryEx requests;

    @Before
    public void signIn() throws Exception {
        server = new ApiServer("test-client", "test-secret");
        System.setProperty(EvmetorSettings.API_BASE_PROPERTY, server.start(0));
        System.setProperty(EvmetorSettings.CLIENT_ID_PROPERTY, "test-client");
        System.setProperty(EvmetorSettings.CLIENT_SECRET_PROPERTY, "test-secret");
        me = server.addAccount("ada@example.org", "secret-1", "Ada", "Lovelace");
        Evmetor evmetor = Evmetor.initialize(RuntimeEnvironment.getApplication(), EvmetorSettings.getClientCredentials());
        new OAuthTokenEndpoint.AccessTokenWithPasswordRequest(evmetor.getAuthTokenManager(), evmetor.getClientCredentials(),
                "ada@example.org", "secret-1").run();
        requests = new RequestFactoryExImpl(new DefaultRequestsFactory(evmetor.getAuthTokenManager(), evmetor.getClientCredentials()),
                evmetor.getAuthTokenManager(), evmetor.getClientCredentials());
        // Each id is doc- followed by the title, so the patch below can address doc-Two.
        for (String title : new String[]{"One", "Two", "Three"}) {
            JsonObject document = new JsonObject();
            document.addProperty("id", "doc-" + title);
            document.addProperty("title", title);
            document.addProperty("owner", me);
            document.addProperty("created", "2020-01-01T00:00:00.000Z");
            document.addProperty("last_modified", "2020-01-01T00:00:00.000Z");
            server.library.documents.put("doc-" + title, document);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theLibraryComesInPagesAndAnEditIsSent() {
        DocumentEndpoint.DocumentRequestParameters parameters = new DocumentEndpoint.DocumentRequestParameters();
        parameters.limit = 2;
        // With a limit of 2, the first page holds two of the three documents and carries the
        // server's date plus the parameters for the next page.
        Request<List<Document>>.Response first = requests.newGetDocumentsRequest(parameters).run();
        assertEquals(2, first.resource.size());
        assertNotNull(first.serverDate);
        // The next parameters return the remaining document, and a null next marks this page as
        // the last.
        Request<List<Document>>.Response second = requests.newGetDocumentsRequest(first.next).run();
        assertEquals("Three", second.resource.get(0).title);
        assertNull(second.next);

        Document edit = new Document.Builder().setTitle("Two, revised").build();
        // The response carries the stored document, so its new title shows the patch was applied.
        Document stored = requests.newPatchDocumentRequest("doc-Two", null, edit).run().resource;
        assertEquals("Two, revised", stored.title);
        // Reusing the same parameters with a time later than the seeded timestamps leaves only the
        // document the patch just modified.
        parameters.modifiedSince = "2021-01-01T00:00:00.000Z";
        List<Document> changed = requests.newGetDocumentsRequest(parameters).run().resource;
        assertEquals(1, changed.size());
        assertEquals("doc-Two", changed.get(0).id);
    }
}
