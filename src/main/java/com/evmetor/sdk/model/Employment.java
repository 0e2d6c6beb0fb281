/*
 * Immutable employment record: the institution, whether it is the main employment, and the start
 * and end dates. The chained Builder collects any subset of these, and build() hands them to the
 * constructor as they stand, so an unset field comes out null. Because of that, the boxed
 * isMainEmployment has three states: true, false, or null when unknown.
 */
package com.evmetor.sdk.model;

import java.util.Date;

/**
 * One employment of a profile.
 */
public class Employment {
    public final Institution institution;
    public final Boolean isMainEmployment;
    public final Date startDate;
    /**
     * Both dates are stored as the Date objects passed in. Date is mutable, so a caller that
     * changes one afterwards also changes this record.
     */
    public final Date endDate;

    public Employment(Institution institution, Boolean isMainEmployment, Date startDate, Date endDate) {
        this.institution = institution;
        this.isMainEmployment = isMainEmployment;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public static class Builder {
        private Institution institution;
        private Boolean isMainEmployment;
        private Date startDate;
        private Date endDate;

        public Builder setInstitution(Institution institution) {
            this.institution = institution;
            return this;
        }

        public Builder setIsMainEmployment(Boolean isMainEmployment) {
            this.isMainEmployment = isMainEmployment;
            return this;
        }

        public Builder setStartDate(Date startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder setEndDate(Date endDate) {
            this.endDate = endDate;
            return this;
        }

        public Employment build() {
            return new Employment(institution, isMainEmployment, startDate, endDate);
        }
    }
}
