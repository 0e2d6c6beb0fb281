/*
 * Converts events between JSON and Event objects. eventFromJson streams one object from an Android
 * JsonReader into Event.Builder and hands the nested origin to parseOrigin. eventToJson builds an
 * org.json tree for one event with originToJson and sourceToJson, and eventsToJson wraps a list of
 * those into an array. Timestamps go through DateUtils in both directions; timeStamp holds epoch
 * milliseconds and sentAt holds a Date.
 */
package com.evmetor.events.endpoint;

import android.util.JsonReader;

import com.evmetor.sdk.util.DateUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventParser {

    /**
     * The reader must be positioned at the start of an origin object, and this method consumes all
     * of it. Keys other than os and ip are skipped, so any type, version or identity in the input
     * is dropped in favour of the constants Origin sets.
     */
    public static Event.Origin parseOrigin( JsonReader reader ) throws IOException {
        Event.Origin.Builder originBuilder = new Event.Origin.Builder();
        reader.beginObject();
        while ( reader.hasNext() ) {
            String name = reader.nextName();
            if ( name.equals( "os" ) ) {
                originBuilder.setOs( reader.nextString() );
            }
            else if ( name.equals( "ip" ) ) {
                originBuilder.setIp( reader.nextString() );
            }
            else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return originBuilder.build();
    }

    /**
     * Writes all five origin fields. JSONObject.put removes the key when the value is null, so a
     * null os or ip simply does not appear.
     */
    public static JSONObject originToJson( Event.Origin origin ) throws JSONException {
        JSONObject originJson = new JSONObject();
        originJson.put( "type", origin.type );
        originJson.put( "version", origin.version );
        originJson.put( "os", origin.os );
        originJson.put( "identity", origin.identity );
        originJson.put( "ip", origin.ip );
        return originJson;
    }

    public static JSONObject sourceToJson( Event.Source source ) throws JSONException {
        JSONObject sourceJson = new JSONObject();
        sourceJson.put( "name", source.name );
        sourceJson.put( "version", source.version );
        return sourceJson;
    }

    /**
     * Reads exactly one object and leaves the reader after its closing brace, so a caller can loop
     * over an array of events. Keys may come in any order and unknown ones are skipped. For a
     * handled key, a JSON null, or an object or array where a scalar is expected, makes the
     * matching next call throw instead of leaving the field unset.
     */
    public static Event eventFromJson( JsonReader reader ) throws JSONException, IOException, ParseException {

        Event.Builder eventBuilder = new Event.Builder();

        reader.beginObject();
        while ( reader.hasNext() ) {
            String name = reader.nextName();
            if ( name.equals( "name" ) ) {
                eventBuilder.setName( reader.nextString() );
            }
            else if ( name.equals( "version" ) ) {
                eventBuilder.setVersion( reader.nextInt() );
            }
            else if ( name.equals( "timestamp" ) ) {
                // The text is parsed to a Date and reduced to epoch milliseconds. eventToJson
                // rebuilds a Date from those milliseconds, so both directions go through the same
                // DateUtils format.
                eventBuilder.setTimeStamp( DateUtils.parseEvmetorApiTimestamp( reader.nextString() ).getTime() );
            }
            else if ( name.equals( "profile_id" ) ) {
                eventBuilder.setProfileId( reader.nextInt() );
            }
            else if ( name.equals( "profile_uuid" ) ) {
                // UUID.fromString throws IllegalArgumentException for text not in UUID form, which
                // aborts the whole event.
                eventBuilder.setProfileUuid( UUID.fromString( reader.nextString() ) );
            }
            else if ( name.equals( "session_id" ) ) {
                eventBuilder.setSessionId( reader.nextString() );
            }
            else if ( name.equals( "session_id" ) ) {
                eventBuilder.setSessionId( reader.nextString() );
            }
            else if ( name.equals( "origin" ) ) {
                eventBuilder.setOrigin( parseOrigin( reader ) );
            }
            else if ( name.equals( "campaigns" ) ) {
                List<String> campaigns = new ArrayList<>();
                reader.beginArray();
                while ( reader.hasNext() ) {
                    campaigns.add( reader.nextString() );
                }
                reader.endArray();

                eventBuilder.setCampaigns( campaigns );
            }
            else if ( name.equals( "properties" ) ) {
                Map<String,String> properties = new HashMap<>();
                reader.beginObject();
                while ( reader.hasNext() ) {
                    // Values are read with nextString, so numeric values become their text form. A
                    // repeated key keeps its last value.
                    properties.put( reader.nextName(), reader.nextString() );
                }
                reader.endObject();

                eventBuilder.setProperties( properties );
            }
            else if ( name.equals( "sequence_number" ) ) {
                eventBuilder.setSequenceNumber( reader.nextInt() );
            }
            else if ( name.equals( "sent_at" ) ) {
                Date sentAt = DateUtils.parseEvmetorApiTimestamp( reader.nextString() );
                eventBuilder.setSentAt( sentAt );
            }
            else if ( name.equals( "source" ) ) {
                reader.beginObject();
                // A Source is built even when name or version is missing, leaving that part null.
                String sourceName = null, sourceVersion = null;
                while ( reader.hasNext() ) {
                    String sourceFieldName = reader.nextName();
                    if ( sourceFieldName.equals( "name" ) ) {
                        sourceName = reader.nextString();
                    }
                    else if ( sourceFieldName.equals( "version" ) ) {
                        sourceVersion = reader.nextString();
                    }
                    else {
                        reader.skipValue();
                    }
                }
                reader.endObject();

                eventBuilder.setSource( new Event.Source( sourceName, sourceVersion ) );
            }
            else {
                reader.skipValue();
            }
        }

        reader.endObject();
        // build runs only after the object is closed, so the default Origin applies only when no
        // origin key was present.
        return eventBuilder.build();
    }

    /**
     * Scalar fields are put without checks because JSONObject.put drops the key when the value is
     * null. Fields that need conversion are guarded first, since formatting or calling toString on
     * null would throw. For example, an event with only name and timeStamp set yields name,
     * timestamp and the origin object, and nothing else.
     */
    public static JSONObject eventToJson( Event event ) throws JSONException {
        JSONObject eventJson = new JSONObject();
        eventJson.put( "name", event.name );
        eventJson.put( "version", event.version );
        if ( event.timeStamp != null ) {
            eventJson.put( "timestamp", DateUtils.formatEvmetorApiTimestamp( new Date( event.timeStamp ) ) );
        }
        eventJson.put( "profile_id", event.profileId );
        if ( event.profileUuid != null ) {
            eventJson.put( "profile_uuid", event.profileUuid.toString() );
        }
        eventJson.put( "session_id", event.sessionId );
        if ( event.origin != null ) {
            eventJson.put( "origin", originToJson( event.origin ) );
        }
        if ( !event.campaigns.isNull() ) {
            JSONArray campaignsJson = new JSONArray();
            for ( int i = 0; i < event.campaigns.size(); i++ ) {
                campaignsJson.put( i, event.campaigns.get( i ) );
            }
            eventJson.put( "campaigns", campaignsJson );
        }
        if ( !event.properties.isNull() ) {
            JSONObject propertiesJson = new JSONObject();
            for ( String key : event.properties.keySet() ) {
                propertiesJson.put( key, event.properties.get( key ) );
            }
            eventJson.put( "properties", propertiesJson );
        }
        eventJson.put( "sequence_number", event.sequenceNumber );
        if ( event.sentAt != null ) {
            eventJson.put( "sent_at", DateUtils.formatEvmetorApiTimestamp( event.sentAt ) );
        }
        if ( event.source != null ) {
            eventJson.put( "source", sourceToJson( event.source ) );
        }
        return eventJson;
    }

    /**
     * Output order matches the list, and an empty list gives an empty array.
     */
    public static JSONArray eventsToJson( List<Event> events ) throws JSONException {
        JSONArray eventsJson = new JSONArray();
        for ( Event event : events ) {
            eventsJson.put( eventToJson( event ) );
        }
        return eventsJson;
    }
}
