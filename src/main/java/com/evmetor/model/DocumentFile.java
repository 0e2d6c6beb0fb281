/*
 * Describes one file that belongs to a document: local and remote ids, owning document id, MIME
 * type, hash, size, download state and on-disk name, built through the nested Builder. Identity
 * rests on the file hash alone, which equals and hashCode both use, and isDownloadable decides
 * from the MIME type whether the file counts as a PDF. The owning DocumentX and the file's
 * annotations are attached later through setters.
 */
package com.evmetor.model;

import java.util.List;
import java.util.Objects;

public class DocumentFile {
    public static final String PDF_MIME_TYPE = "application/pdf";
    public final String fileHash;
    /**
     * Held as an int and used by DocumentFileList to put larger files first.
     */
    public final int fileSize;
    public final long fileLocalId;
    public final String remoteId;
    public final long documentLocalId;
    
    public final String mimeType;
    /**
     * The fields from here on stay mutable so the on-disk name, download state, parent document
     * and annotations can change after construction.
     */
    public String physicalFileName;
    public Integer downloadState;
    public DocumentX documentX;
    public List<AnnotationX> annotations;

    public DocumentFile(long fileLocalId, String remoteId, long documentLocalId, String mimeType, String fileName, String fileHash, int fileSize, Integer downloadState, String physicalFileName) {
        this.fileLocalId = fileLocalId;
        this.remoteId = remoteId;
        this.documentLocalId = documentLocalId;
        this.mimeType = mimeType;
        this.fileHash = fileHash;
        this.fileSize = fileSize;
        this.downloadState = downloadState;
        this.physicalFileName = physicalFileName;
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    /**
     * Two files are equal when their hashes match, whatever their ids, names or sizes; fileHash
     * must be non-null on this object, and instanceof also rejects a null argument.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DocumentFile)) {
            return false;
        }
        DocumentFile otherFile = (DocumentFile) o;
        return fileHash.equals(otherFile.fileHash);
    }

    public List<AnnotationX> getAnnotations() {
        return annotations;
    }

    public long getDocumentLocalId() {
        return documentLocalId;
    }

    public DocumentX getDocumentX() {
        return documentX;
    }

    public Integer getDownloadState() {
        return downloadState;
    }

    public String getFileHash() {
        return fileHash;
    }

    public long getFileLocalId() {
        return fileLocalId;
    }

    public int getFileSize() {
        return fileSize;
    }

    public String getPhysicalFileName() {
        return physicalFileName;
    }

    public String getRemoteId() {
        return remoteId;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only fileHash, which therefore must be set.
        return fileHash.hashCode();
    }

    /**
     * Requires a MIME type, throwing NullPointerException with a message when it is missing; only
     * the exact string application/pdf counts, so a differently cased value is not downloadable.
     */
    public boolean isDownloadable() {
        final String mimeType = this.mimeType;
        Objects.requireNonNull(mimeType, "Mime type HAS to be initialized");
        return PDF_MIME_TYPE.equals(mimeType);
    }

    public void setAnnotations(List<AnnotationX> annotations) {
        this.annotations = annotations;
    }

    public void setDocumentX(DocumentX documentX) {
        this.documentX = documentX;
    }

    /**
     * Returns the state being replaced, letting a caller detect a change; for example moving from
     * 40 to 100 returns 40.
     */
    public Integer setDownloadState(Integer newState) {
        Integer old = downloadState;
        downloadState = newState;
        return old;
    }

    public void setPhysicalFileName(String physicalFileName) {
        this.physicalFileName = physicalFileName;
    }

    @Override
    public String toString() {
        // Prints only the ids and size, leaving out hash, names and MIME type.
        return "DocumentFile{" +
                "documentLocalId=" + documentLocalId +
                ", fileLocalId=" + fileLocalId +
                ", size=" + fileSize +
                '}';
    }

    /**
     * Field names differ from the built object: localId becomes fileLocalId and physicalName
     * becomes physicalFileName; unset fields default to 0 or null.
     */
    public static class Builder {
        public long localId;
        public String remoteId;
        public long documentLocalId;
        public String mimeType;
        public String fileName;
        public String fileHash;
        public int fileSize;
        public Integer downloadState;
        public String physicalName;

        public DocumentFile build() {
            return new DocumentFile(localId, remoteId, documentLocalId, mimeType, fileName, fileHash, fileSize, downloadState, physicalName);
        }

        public Builder setDocumentLocalId(long documentLocalId) {
            this.documentLocalId = documentLocalId;
            return this;
        }

        public Builder setDownloadState(Integer downloadState) {
            this.downloadState = downloadState;
            return this;
        }

        public Builder setFileHash(String fileHash) {
            this.fileHash = fileHash;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setFileSize(int fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Builder setLocalId(long localId) {
            this.localId = localId;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setPhysicalName(String physicalName) {
            this.physicalName = physicalName;
            return this;
        }

        public Builder setRemoteId(String remoteId) {
            this.remoteId = remoteId;
            return this;
        }
    }
}
