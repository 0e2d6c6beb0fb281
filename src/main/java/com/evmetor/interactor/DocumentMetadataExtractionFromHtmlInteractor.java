/*
 * Turns a scraped web page into document metadata. execute hands the Uri to
 * DocumentScrapeFromHtmlInteractor, forwards its loading and page-loaded events, and passes the
 * extracted JSON array to extractInBackground. Inside an AsyncJob, one entry is chosen as the main
 * document and parsed into a Document, then enriched by a catalog lookup on its identifiers. The
 * scraped and catalog documents are merged, and unsupported identifier types are removed. The
 * callback finally receives an error, no result, or a document plus an optional full-text link.
 */
package com.evmetor.interactor;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evmetor.EvmetorApplication;
import com.evmetor.content.DocumentIdentifiersLoader;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.Request;
import com.evmetor.sdk.exceptions.EvmetorException;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.request.JsonParser;
import com.evmetor.ui.AsyncJob;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class DocumentMetadataExtractionFromHtmlInteractor {

    public static final String TAG = "DocumentMetadataExtractionFromHtmlInteractor";

    /**
     * Builds the catalog lookup requests used by newLookupRequest.
     */
    public final RequestsFactoryEx requestsFactory;

    /**
     * The order sets lookup priority in lookupCatalog and is also the set of types compared in
     * hasNewIdentifier. Every entry needs a case in newLookupRequest, or the lookup throws
     * IllegalArgumentException, which lookupCatalog catches and logs.
     */
    public final static String[] LOOKUP_TYPES = {"pmid", "arxiv", "doi", "isbn"};

    /**
     * Single scraper instance reused by every execute call.
     */
    public final DocumentScrapeFromHtmlInteractor scraper = new DocumentScrapeFromHtmlInteractor();

    /**
     * The page events come from the scraper. extractInBackground chooses among the three finishing
     * methods, and the scraper can also trigger onError.
     */
    public interface DocumentFromHtmlInteractorCallback {
        void onLoadingWebPage(Uri uri);

        void onPageLoaded(Uri uri);

        void onError(Exception e);
        void onFinishedWithoutResults();
        void onFinishedWithResult(Document document, Uri uri);
    }

    public DocumentMetadataExtractionFromHtmlInteractor(RequestsFactoryEx requestsFactory) {
        this.requestsFactory = requestsFactory;
    }

    public void execute(final Context context, final Uri uri, final DocumentFromHtmlInteractorCallback callback) {
        scraper.scrapeDocument(context, uri, new DocumentScrapeFromHtmlInteractor.DataExtractionHtmlInteractorCallback() {
            @Override
            public void onLoadingWebPage(Uri uri) {
                callback.onLoadingWebPage(uri);

            }

            @Override
            public void onPageLoaded(Uri pageUri) {
                // Reports the Uri passed to execute, not pageUri.
                callback.onPageLoaded(uri);
            }

            @Override
            public void onDataExtractionFinished(JSONArray partialDocument) {
                // Hands the scraped JSON array on to the background pipeline through
                // startExtraction.
                startExtraction(DocumentMetadataExtractionFromHtmlInteractor.this, context, uri, partialDocument, callback);
            }

            @Override
            public void onDataExtractionError(Exception e) {
                callback.onError(e);
            }
        });
    }

    public static void startExtraction(DocumentMetadataExtractionFromHtmlInteractor documentMetadataExtractionFromHtmlInteractor, Context context, Uri uri, JSONArray partialDocument, DocumentFromHtmlInteractorCallback callback) {
        documentMetadataExtractionFromHtmlInteractor.extractInBackground(context, uri, partialDocument, callback);
    }

    /**
     * uri holds the first full-text link of the chosen entry, or null when the entry lists none.
     */
    public class ExtractionResult {

        public final Document document;

        public final Uri uri;

        public ExtractionResult(Document document, Uri uri) {
            this.document = document;
            this.uri = uri;
        }
    }

    /**
     * Returns true when identifiers1 has a lookup type that identifiers2 lacks. For example, {doi}
     * against {pmid} is true and {pmid} against {pmid, doi} is false. A null identifiers1 always
     * gives false.
     */
    public final boolean hasNewIdentifier(@Nullable JSONObject identifiers1, @Nullable JSONObject identifiers2) {
        for (String type : LOOKUP_TYPES) {
            boolean has1 = identifiers1 != null && identifiers1.has(type);
            boolean has2 = identifiers2 != null && identifiers2.has(type);

            if (has1 && !has2) {
                return true;
            }
        }
        return false;
    }

    /**
     * An entry flagged mainDocument wins at once. Otherwise the first entry is kept until a later
     * one brings a lookup type it lacks. For [A{doi}, B{pmid}, C{doi}], A is taken, B replaces it
     * for pmid, and C replaces B for doi, so C is returned. Returns null only for an empty array.
     * Unflagged entries after the first, and the current pick, need a metadata object or
     * JSONException is thrown.
     */
    public final JSONObject selectMainObject(JSONArray partialDocument) throws JSONException {
        JSONObject mainObject = null;
        for (int i = 0; i < partialDocument.length(); i++) {
            JSONObject obj = partialDocument.getJSONObject(i);
            if (obj.optBoolean("mainDocument")) {
                mainObject = obj;
                break;

            } else {
                if (mainObject == null || hasNewIdentifier(
                        obj.getJSONObject("metadata").optJSONObject("identifiers"),
                        mainObject.getJSONObject("metadata").optJSONObject("identifiers"))) {
                    mainObject = obj;
                }
            }
        }
        return mainObject;
    }

    public final Document parseDocument(Uri sourceUri, JSONObject docEntry) throws JSONException, IOException, ParseException {
        JSONObject metadataObject = docEntry.getJSONObject("metadata");
        // Turns the metadata object back into JSON text so the shared JsonParser can read it as a
        // stream.
        final JsonReader jsonReader = new JsonReader(new StringReader(!(metadataObject instanceof JSONObject) ? metadataObject.toString() : JSONObjectInstrumentation.toString(metadataObject)));
        final Document document = JsonParser.documentFromJson(jsonReader);

        if (!document.websites.contains(sourceUri.toString())) {
            // add the source URI to the list of websites
            document.websites.add(0, sourceUri.toString());
        }

        // Rebuilds the document, defaulting an empty type to journal and copying identifiers into
        // a sorted TreeMap.
        return new Document.Builder()
                .setTitle(document.title)
                .setAbstractString(document.abstractString)
                .setType(TextUtils.isEmpty(document.type) ? "journal" : document.type)
                .setAuthors(document.authors)
                .setIdentifiers(new TreeMap<>(document.identifiers))
                .setYear(document.year)
                .setIssue(document.issue)
                .setPages(document.pages)
                .setSource(document.source)
                .setTags(document.tags)
                .setVolume(document.volume)
                .setWebsites(document.websites)
                .build();
    }

    /**
     * Removes, in place, identifier entries whose key is not a type returned by
     * DocumentIdentifiersLoader. The iterator's remove avoids ConcurrentModificationException, and
     * the identifiers map must support removal.
     */
    public final void filterIdentifiers(Document document, Context context) {
        Set<String> supportedIdTypes = DocumentIdentifiersLoader.loadIdentifiersTypes(context).keySet();
        for (Iterator<Map.Entry<String, String>> iterator = document.identifiers.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> entry = iterator.next();
            if (!supportedIdTypes.contains(entry.getKey())) {
                iterator.remove();
            }
        }
    }

    /**
     * @param context     context
     * @param sourceUri   the URI of the scraped resource
     * @param partialDocument the list of documents for the extracted content
     * @return the extraction result
     */
    public ExtractionResult extractDocument(Context context, Uri sourceUri, JSONArray partialDocument) throws Exception {
        // An empty array yields null, which extractInBackground reports as
        // onFinishedWithoutResults.
        if (partialDocument.length() == 0) {
            return null;
        }
        // Take the element with "mainDocument" set to true, otherwise prefer
        // the one with lookup identifiers the current choice lacks
        JSONObject mainDocEntry = selectMainObject(partialDocument);
        // mainDocEntry is non-null here because the array has at least one entry, and
        // selectMainObject always assigns the first one.
        final Document document = parseDocument(sourceUri, mainDocEntry);
        final Uri fullTextLink = getFullTextLink(mainDocEntry);

        // Do lookup in the Catalog with Ids. First call with PMID, then arXiv Id and then DOI, ISBN.
        final Document queryResult = lookupCatalog(document.identifiers);

        // Merge the scraped metadata with the catalog result
        final Document mergedMetadata = mergeDocuments(document, queryResult);
        // Filter out not supported identifiers
        filterIdentifiers(mergedMetadata, context);

        // fullTextLink comes from the chosen scraped entry, not from the catalog.
        return new ExtractionResult(mergedMetadata, fullTextLink);
    }

    @Nullable
    public final Uri getFullTextLink(JSONObject mainDocEntry) throws JSONException {
        final JSONArray fullTextLinks = mainDocEntry.optJSONArray("fullTextLinks");
        if (fullTextLinks != null && fullTextLinks.length() != 0) {
            return Uri.parse(fullTextLinks.getString(0));
        }
        return null;
    }

    /**
     * Throws for any type without a case, so the cases must stay aligned with LOOKUP_TYPES.
     */
    public final Request<Document> newLookupRequest(String type, @NonNull String identifier) {
        switch (type) {
            case "pmid":
                return requestsFactory.newGetMetadataExtIdPmid(identifier);
            case "arxiv":
                return requestsFactory.newGetMetadataExtIdArxiv(identifier);
            case "doi":
                return requestsFactory.newGetMetadataExtIdDoi(identifier);
            case "isbn":
                return requestsFactory.newGetMetadataExtIdIsbn(identifier);
            default:
                throw new IllegalArgumentException("Can't lookup metadata with " + type);
        }
    }

    public final Document lookupDocument(String type, @NonNull String identifier) throws EvmetorException {
        Log.i(TAG, "looking up document with with " + type + " : " + identifier);
        // Runs the request and returns its resource directly, which is why it is reached only from
        // the background job. Request failures surface as EvmetorException.
        return newLookupRequest(type, identifier).run().resource;
    }

    /**
     * Lookup for the document in Evmetor catalog, trying the identifier types in order until one gives a result
     */
    @Nullable
    public final Document lookupCatalog(@Nullable Map<String, String> identifiers) {

        // A null map skips the lookup, and mergeDocuments then keeps only the scraped data.
        if (identifiers == null) {
            return null;
        }
        // Types are tried in LOOKUP_TYPES order. A null result or an exception moves on to the
        // next type, so with {doi, isbn} a failing DOI lookup still tries ISBN. Returns null when
        // nothing matched.
        for (String type : LOOKUP_TYPES) {
            if (identifiers.containsKey(type)) {
                try {
                    Document result = lookupDocument(type, identifiers.get(type));
                    if (result != null) {
                        return result;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Error querying catalog with " + type, e);
                }
            }
        }
        return null;
    }

    /**
     * Merge two documents: non-empty fields of the first one win, tags and websites are concatenated
     * and identifiers of the second one override those of the first one
     */
    public final Document mergeDocuments(@Nullable Document detailedDocument, @Nullable Document queryDocument) {
        // Each scalar field uses the scraped value unless it is null or empty, and otherwise the
        // catalog value: an empty scraped title with catalog title X gives X. year is checked only
        // for null and authors only for an empty list, so detailedDocument.authors must be
        // non-null. Tags and websites keep duplicates, for example the source Uri twice if both
        // sides list it.
        final Document.Builder builder = new Document.Builder();
        builder.setTitle(detailedDocument != null && !TextUtils.isEmpty(detailedDocument.title) ?
                detailedDocument.title : queryDocument != null ? queryDocument.title : null)
                .setAbstractString(detailedDocument != null && !TextUtils.isEmpty(detailedDocument.abstractString) ?
                        detailedDocument.abstractString : queryDocument != null ? queryDocument.abstractString : null)
                .setType(detailedDocument != null && !TextUtils.isEmpty(detailedDocument.type) ?
                        detailedDocument.type : queryDocument != null ? queryDocument.type : null)
                .setAuthors(detailedDocument != null && !detailedDocument.authors.isEmpty() ?
                        detailedDocument.authors : queryDocument != null ? queryDocument.authors : null)
                .setIdentifiers(mergeMaps(detailedDocument != null ? detailedDocument.identifiers : null,
                        queryDocument != null ? queryDocument.identifiers : null))
                .setYear(detailedDocument != null && detailedDocument.year != null ?
                        detailedDocument.year : queryDocument != null ? queryDocument.year : null)
                .setIssue(detailedDocument != null && !TextUtils.isEmpty(detailedDocument.issue) ?
                        detailedDocument.issue : queryDocument != null ? queryDocument.issue : null)
                .setPages(detailedDocument != null && !TextUtils.isEmpty(detailedDocument.pages) ?
                        detailedDocument.pages : queryDocument != null ? queryDocument.pages : null)
                .setSource(detailedDocument != null && !TextUtils.isEmpty(detailedDocument.source) ?
                        detailedDocument.source : queryDocument != null ? queryDocument.source : null)
                .setVolume(detailedDocument != null && !TextUtils.isEmpty(detailedDocument.volume) ?
                        detailedDocument.volume : queryDocument != null ? queryDocument.volume : null)
                .setTags(mergeLists(detailedDocument != null ? detailedDocument.tags : null, queryDocument != null ? queryDocument.tags : null))
                .setWebsites(mergeLists(detailedDocument != null ? detailedDocument.websites : null,
                        queryDocument != null ? queryDocument.websites : null));
        return builder.build();
    }

    /**
     * Null lists count as empty; the result holds list1 then list2, with duplicates kept.
     */
    public final <T> List<T> mergeLists(List<T> list1, List<T> list2) {
        List<T> result = new LinkedList<>();
        if (list1 != null) {
            result.addAll(list1);
        }
        if (list2 != null) {
            result.addAll(list2);
        }
        return result;
    }

    /**
     * Keys come out sorted, and on a shared key map2 wins, so {doi:a} with {doi:b, pmid:c} gives
     * {doi:b, pmid:c}.
     */
    public final <K, V> SortedMap<K, V> mergeMaps(@Nullable Map<K, V> map1, @Nullable Map<K, V> map2) {
        SortedMap<K, V> result = new TreeMap<>();
        if (map1 != null) {
            result.putAll(map1);
        }
        if (map2 != null) {
            result.putAll(map2);
        }
        return result;
    }

    public final void extractInBackground(final Context context, final Uri uri, final JSONArray partialDocument,
                                     final DocumentFromHtmlInteractorCallback callback) {
        new AsyncJob<ExtractionResult>() {

            // Carries an exception caught in doInBackground over to consumeResult; doInBackground
            // then returns null.
            public Exception error;

            @Override
            public ExtractionResult doInBackground() {
                try {
                    return extractDocument(context, uri, partialDocument);
                } catch (Exception e) {
                    error = e;
                }
                return null;
            }

            @Override
            public void consumeResult(ExtractionResult result) {
                // The error is checked first because a failed extraction also returns a null
                // result.
                if (error != null) {
                    callback.onError(error);
                } else if (result == null) {
                    callback.onFinishedWithoutResults();
                } else {
                    callback.onFinishedWithResult(result.document, result.uri);

                    // Logs the source Uri, merged document and full-text link, on success only.
                    EvmetorApplication.getEventsLogger().logDocumentScrapingFromHtmlResults(uri, result.document, result.uri);
                }
            }
        }.execute();
    }
}
