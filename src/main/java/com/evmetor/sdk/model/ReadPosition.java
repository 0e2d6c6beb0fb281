/*
 * Immutable record of a reading position in one file: the page, the vertical offset and the time
 * it was recorded, plus the record's own id. The chained Builder collects the fields, and build()
 * passes them on unchanged, leaving null any field never set. page and verticalPosition are boxed
 * Integers, so a missing value is null rather than zero, and neither is range-checked.
 */
package com.evmetor.sdk.model;

import java.util.Date;

/**
 * Where a file was last read: page and vertical position, and when.
 */
public class ReadPosition {
    public final String id;
    public final String fileId;
    public final Integer page;
    public final Integer verticalPosition;
    /**
     * The Date object given is stored as it is, not cloned.
     */
    public final Date date;

    public ReadPosition(String id, String fileId, Integer page, Integer verticalPosition, Date date) {
        this.id = id;
        this.fileId = fileId;
        this.page = page;
        this.verticalPosition = verticalPosition;
        this.date = date;
    }

    public static class Builder {
        private String id;
        private String fileId;
        private Integer page;
        private Integer verticalPosition;
        private Date date;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setFileId(String fileId) {
            this.fileId = fileId;
            return this;
        }

        public Builder setPage(Integer page) {
            this.page = page;
            return this;
        }

        public Builder setVerticalPosition(Integer verticalPosition) {
            this.verticalPosition = verticalPosition;
            return this;
        }

        public Builder setDate(Date date) {
            this.date = date;
            return this;
        }

        public ReadPosition build() {
            return new ReadPosition(id, fileId, page, verticalPosition, date);
        }
    }
}
