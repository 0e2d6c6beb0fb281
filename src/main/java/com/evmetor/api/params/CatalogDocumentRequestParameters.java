/*
 * Plain holder of document identifiers for a catalog lookup, with a View field alongside them.
 */
package com.evmetor.api.params;

public class CatalogDocumentRequestParameters {
    public String arxiv;

    public String doi;

    public String filehash;

    public String isbn;

    public String issn;

    public String pmid;

    public String scopus;

    public View view;
}
