package com.evmetor.internal_sdk;

import com.evmetor.sdk.Request;
import com.evmetor.sdk.RequestsFactory;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.model.File;
import com.evmetor.sdk.model.Profile;

import java.io.InputStream;
import java.util.List;

/**
 * Everything in RequestsFactory, plus internal endpoints: data extraction from a stream, metadata
 * lookup by arXiv, DOI, ISBN or PMID id, uploads by content ticket, and profile photo upload.
 */
public interface RequestsFactoryEx extends RequestsFactory {

    /**
     * Queries list of supported Developer API's academic status' enumeration.
     *
     * @return A request producing list of academic status names
     */
    Request<List<String>> newGetAcademicStatuses();

    /**
     * Queries list of Developer API's application features' names
     *
     * @return A request producing list of application feature names
     */
    Request<List<String>> newGetApplicationFeaturesRequest();

    /**
     * The stream is passed into the returned request.
     */
    Request<Document> newGetDataExtractionRequest(InputStream pdf);

    Request<Document> newGetMetadataExtIdArxiv(String arxiv);

    Request<Document> newGetMetadataExtIdDoi(String doi);

    Request<Document> newGetMetadataExtIdIsbn(String isbn);

    Request<Document> newGetMetadataExtIdPmid(String pmid);

    Request<String> newPostFileContentBinaryRequest(String contentTicket, InputStream fileContent);

    Request<File> newPostFileWithContentTicketRequest(String contentType, String fileName, String documentId);

    Request<List<Profile.Photo>> newPostMePhotoRequest(String photoInfoJsonString, InputStream content);
}
