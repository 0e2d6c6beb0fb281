/*
 * Posts a batch of events as one JSON array to the events API's batch path. The authorized-request
 * base class receives the URI, the token manager and the client credentials. The body is built
 * only when getBody is called, and the response body is ignored.
 */
package com.evmetor.events.endpoint;

import android.net.Uri;

import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;
import com.evmetor.sdk.request.PostAuthorizedRequest;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;

public class EventsEndPoint {

    @Instrumented
    public static class PostEventsBatchRequest extends PostAuthorizedRequest<Void> {

        public final List<Event> events;

        public PostEventsBatchRequest( List<Event> events, AuthTokenManager tokenManger, ClientCredentials clientCredentials ) {
            super( buildBatchUri(), tokenManger, clientCredentials );
            this.events = events;
        }

        /**
         * Appends the encoded segment _batch to the base events URI, one level below it.
         */
        public static Uri buildBatchUri() {
            return Uri.parse( "https://api.evmetor.com/events" )
                    .buildUpon()
                    .appendEncodedPath("_batch")
                    .build();
        }

        @Override
        public void appendHeaders( Map<String, String> headers ) {
            headers.put( "Content-type", "application/json" );
        }

        @Override
        public RequestBody getBody() throws JSONException {
            MediaType JSON = MediaType.parse("application/json");
            // The list is serialized here, not in the constructor. Changes made to the same list
            // before the body is requested therefore show up in it.
            return RequestBody.create(JSON, EventParser.eventsToJson(events).toString() );

        }

        @Override
        public Void manageResponse( InputStream responseBodyStream ) throws Exception {
            return null;
        }
    }
}
