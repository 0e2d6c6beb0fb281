/*
 * Wraps a copy of a list of document files sorted so downloadable files come first and, within
 * each group, larger files come before smaller ones; getPrimaryDocumentFile relies on that order
 * by looking only at the first entry.
 */
package com.evmetor.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class DocumentFileList implements Iterable<DocumentFile> {
    public List<DocumentFile> files;

    public DocumentFileList(List<DocumentFile> list) {
        // Copying keeps the caller's list unsorted; sorting calls isDownloadable, so every file
        // needs a MIME type.
        files = new ArrayList<DocumentFile>(list);
        Collections.sort(files, new Comparator<DocumentFile>() {
            // Downloadable files first, larger files before smaller ones
            private int sortKey(DocumentFile file) {
                // Non-downloadable files get an offset of Integer.MAX_VALUE / 2, which is
                // 1073741823, and size is subtracted: a PDF of size 1000 keys to -1000 and a
                // non-PDF of size 1000 to 1073740823, so the PDF sorts first.
                int result = (file.isDownloadable() ? 0 : Integer.MAX_VALUE / 2) - file.getFileSize();
                return result;
            }

            @Override
            public int compare(DocumentFile file1, DocumentFile file2) {
                return sortKey(file1) - sortKey(file2);
            }
        });
    }

    /**
     * Order matters: lists are equal only if they pair up position by position under
     * DocumentFile.equals, which compares hashes.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof DocumentFileList)) {
            return false;
        }

        DocumentFileList rhs = (DocumentFileList) o;

        if (size() != rhs.size()) {
            return false;
        }

        for (int i = 0; i < size(); i++) {
            if (!files.get(i).equals(rhs.files.get(i))) {
                return false;
            }
        }

        return true;
    }

    public DocumentFile getFile(int i) {
        return files.get(i);
    }

    /**
     * Returns the first file whose remote id equals the argument, or null; a null argument throws.
     */
    public DocumentFile getFile(String remoteId) {
        for (DocumentFile file : files) {
            if (remoteId.equals(file.getRemoteId())) {
                return file;
            }
        }

        return null;
    }

    /**
     * Because downloadable files sort first, a non-downloadable head means the list has none, and
     * null is returned.
     */
    public DocumentFile getPrimaryDocumentFile() {
        if (files.isEmpty()) {
            return null;
        }

        DocumentFile file = files.get(0);
        if (!file.isDownloadable()) {
            return null;
        }

        return file;
    }

    public boolean isEmpty() {
        return files.isEmpty();
    }

    @Override
    public Iterator<DocumentFile> iterator() {
        return files.iterator();
    }

    public int size() {
        return files.size();
    }
}
