/*
 * Immutable description of one stored file: its own id, the id of the document it belongs to, its
 * name, hash, size and MIME type. Instances are put together through the chained Builder, whose
 * build() passes every field as set and null for any setter never called. All fields are
 * references, including the boxed Long size, so a missing size stays null instead of becoming
 * zero. Nothing here checks or normalises the values.
 */
package com.evmetor.sdk.model;

/**
 * A file attached to a document.
 */
public class File {
    public final String id;
    public final String documentId;
    public final String fileName;
    public final String fileHash;
    public final Long fileSize;
    public final String mimeType;

    public File(String id, String documentId, String fileName, String fileHash, Long fileSize, String mimeType) {
        this.id = id;
        this.documentId = documentId;
        this.fileName = fileName;
        this.fileHash = fileHash;
        this.fileSize = fileSize;
        this.mimeType = mimeType;
    }

    public static class Builder {
        private String id;
        private String documentId;
        private String fileName;
        private String fileHash;
        private Long fileSize;
        private String mimeType;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setDocumentId(String documentId) {
            this.documentId = documentId;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setFileHash(String fileHash) {
            this.fileHash = fileHash;
            return this;
        }

        public Builder setFileSize(Long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public File build() {
            return new File(id, documentId, fileName, fileHash, fileSize, mimeType);
        }
    }
}
