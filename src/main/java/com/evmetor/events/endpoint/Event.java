/*
 * Holds one event as immutable public fields, with nested Origin and Source value types and a
 * Builder that collects fields through chained setters. Callers set what they know on
 * Event.Builder and call build, which supplies a default Origin when none was given. The
 * constructor wraps the campaign list and the property map in NullableList and NullableMap, so
 * EventParser can tell an absent collection from a present one through isNull.
 */
package com.evmetor.events.endpoint;

import com.evmetor.sdk.util.NullableList;
import com.evmetor.sdk.util.NullableMap;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Event {

    public final String name;
    public final Integer version;
    public final Long timeStamp;
    public final Integer profileId;
    public final UUID profileUuid;
    public final String sessionId;
    public final Origin origin;
    public final NullableList<String> campaigns;
    public final NullableMap<String,String> properties;
    public final Integer sequenceNumber;
    public final Date sentAt;
    public final Source source;


    public Event( String name, Integer version, Long timeStamp, Integer profileId, UUID profileUuid,
                  String sessionId, Origin origin, List<String> campaigns, Map<String,String> properties,
                  Integer sequenceNumber, Date sentAt, Source source ) {
        this.name = name;
        this.version = version;
        this.timeStamp = timeStamp;
        this.profileId = profileId;
        this.profileUuid = profileUuid;
        this.sessionId = sessionId;
        this.origin = origin;
        // The incoming list or map may be null, but a wrapper is always created. These two fields
        // are therefore never null, and readers check isNull on them instead.
        this.campaigns = new NullableList<>( campaigns );
        this.properties = new NullableMap<>( properties );
        this.sequenceNumber = sequenceNumber;
        this.sentAt = sentAt;
        this.source = source;
    }


    public static class Origin {

        public final String type;
        public final String version;
        public final String os;
        public final String identity;
        public final String ip;

        /**
         * Only os and ip come from the caller. Type, version and identity are set to the same
         * constants for every Origin, so parsed input can't change them.
         */
        public Origin( String os, String ip ) {
            this.type = "ANDROID";
            this.version = "1.20.5";
            this.os = os;
            this.identity = "808";
            this.ip = ip;
        }

        /**
         * Collects the two caller-supplied origin values. Calling build when neither setter was
         * called gives an Origin whose os and ip are null.
         */
        public static class Builder {
            public String os;
            public String ip;

            public Origin build() {
                return new Origin( os, ip );
            }

            public Builder setOs( String os ) {
                this.os = os;
                return this;
            }

            public Builder setIp( String ip ) {
                this.ip = ip;
                return this;
            }
        }
    }

    /**
     * Name and version of the event's emitter. Both may be null when parsed from input that omits
     * them.
     */
    public static class Source {

        public final String name;
        public final String version;

        public Source( String name, String version ) {
            this.name = name;
            this.version = version;
        }
    }


    /**
     * Fields are public and build checks none of them, so it accepts any combination. That
     * includes a missing name or timestamp, even though the events table declares those columns
     * NOT NULL.
     */
    public static class Builder {

        public String name;
        public Integer version;
        public Long timeStamp;
        public Integer profileId;
        public UUID profileUuid;
        public String sessionId;
        public Origin origin;
        public List<String> campaigns;
        public Map<String,String> properties;
        public Integer sequenceNumber;
        public Date sentAt;
        public Source source;

        public Event build() {
            // Because of this default, every Event made through the builder carries an Origin. For
            // example, an event parsed without an origin key still serializes an origin object
            // holding only the three fixed values, since JSONObject.put drops the null os and ip
            // keys.
            if ( origin == null ) {
                origin = new Origin.Builder().build();
            }
            return new Event( name, version, timeStamp, profileId, profileUuid, sessionId, origin,
                    campaigns, properties, sequenceNumber, sentAt, source );
        }

        public Builder setName( String name ) {
            this.name = name;
            return this;
        }

        public Builder setVersion( Integer version ) {
            this.version = version;
            return this;
        }

        public Builder setTimeStamp( Long timeStamp ) {
            this.timeStamp = timeStamp;
            return this;
        }

        public Builder setProfileId( Integer profileId ) {
            this.profileId = profileId;
            return this;
        }

        public Builder setProfileUuid( UUID profileUuid ) {
            this.profileUuid = profileUuid;
            return this;
        }

        public Builder setSessionId( String sessionId ) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder setOrigin( Origin origin ) {
            this.origin = origin;
            return this;
        }

        public Builder setCampaigns( List<String> campaigns ) {
            this.campaigns = campaigns;
            return this;
        }

        public Builder setProperties( Map<String,String> properties ) {
            this.properties = properties;
            return this;
        }

        public Builder setSequenceNumber( Integer sequenceNumber ) {
            this.sequenceNumber = sequenceNumber;
            return this;
        }

        public Builder setSentAt( Date sentAt ) {
            this.sentAt = sentAt;
            return this;
        }

        public Builder setSource( Source source ) {
            this.source = source;
            return this;
        }
    }
}
