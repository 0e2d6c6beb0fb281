/*
 * Immutable education entry that holds only its institution. Its builder's build() passes the
 * institution that was set, or null if none was, to the constructor.
 */
package com.evmetor.sdk.model;

/**
 * One education entry of a profile.
 */
public class Education {
    public final Institution institution;

    public Education(Institution institution) {
        this.institution = institution;
    }

    public static class Builder {
        private Institution institution;

        public Builder setInstitution(Institution institution) {
            this.institution = institution;
            return this;
        }

        public Education build() {
            return new Education(institution);
        }
    }
}
