/*
 * Records app usage events as rows in a local SQLite table and uploads them in batches, with all
 * database and profile work done on one background thread. Public log methods build an optional
 * JSON properties string and pass it to insertEvent, which queues a task on the executor. That
 * task finds the current profile id (first from the local profile store, then over the network),
 * inserts a timestamped row, then calls flushEvents. flushEvents reads every stored row, turns the
 * rows into Event objects, posts them if the device is online and clears the table only after a
 * successful post. The cached profileId is read and written only inside executor tasks, so the
 * single worker thread keeps those reads and writes in submission order.
 */
package com.evmetor.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evmetor.EvmetorApplication;
import com.evmetor.content.ProfileLoader;
import com.evmetor.content.cursorProvider.SortOrder;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.events.database.EventsSQLiteOpenHelper;
import com.evmetor.events.endpoint.Event;
import com.evmetor.events.endpoint.EventsEndPoint;
import com.evmetor.sdk.Evmetor;
import com.evmetor.sdk.exceptions.EvmetorException;
import com.evmetor.sdk.model.Document;
import com.evmetor.sdk.model.Profile;
import com.evmetor.util.PlatformUtils;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.evmetor.ui.news_feed.model.NewsItem;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class EventsLogger {

    private static final String TAG = "EventsLogger";

    /**
     * Fixed at construction; when false, logEvent, insertEvent, postAllLoggedEvents and
     * resetProfileId return without queuing any work, so nothing is stored or posted.
     */
    private final boolean loggingEnabled;
    /**
     * Opened once in the constructor; every query, insert and delete on it runs inside executor
     * tasks.
     */
    private final SQLiteDatabase database;
    private final ExecutorService executor;

    private final DatabaseUpdater databaseUpdater;

    /**
     * Null means not yet resolved; insertEvent tasks fill it lazily and resetProfileId clears it,
     * both on the executor thread.
     */
    private String profileId;

    public EventsLogger(Context context, boolean loggingEnabled,
                        DatabaseUpdater databaseUpdater) {
        this.loggingEnabled = loggingEnabled;
        // getWritableDatabase can create or upgrade the database, which happens on whichever
        // thread builds this logger.
        this.database = EventsSQLiteOpenHelper.getInstance(context).getWritableDatabase();
        // One core thread and an unbounded queue mean the pool never grows past one thread, so
        // tasks run one at a time in the order they were queued; the 120-second keep-alive only
        // applies to threads above the core size, so it has no effect here.
        this.executor = new ThreadPoolExecutor(
                1, 1, 120, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
        this.databaseUpdater = databaseUpdater;
    }

    /**
     * Passing "1" as the where clause matches every row and makes delete report how many rows it
     * removed. Because inserts and flushes share one thread, no row can be added between the flush
     * query and this delete, so no unsent row is wiped.
     */
    private void clearEventsTable() {
        int rowsDeleted = database.delete("events_table", "1", null);
        Log.d(TAG, "cleaned eventsDb. " + rowsDeleted + " rows deleted.");
    }

    /**
     * Turns each row, from the first onward, into an Event carrying its name, time stamp and
     * profile UUID. A stored profile_uuid that is not in UUID form makes UUID.fromString throw out
     * of this method, and flushEvents then swallows the error.
     */
    private List<Event> readEventsFromCursor(Cursor cursor) {
        List<Event> events = new ArrayList<>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            Event.Builder eventBuilder = new Event.Builder();

            eventBuilder.setName(
                    cursor.getString(cursor.getColumnIndex("name")))
                    .setTimeStamp(
                            cursor.getLong(cursor.getColumnIndex("time_stamp")))
                    .setProfileUuid(UUID.fromString(
                                    cursor.getString(cursor.getColumnIndex("profile_uuid"))));

            String eventProperties = cursor.getString(
                                cursor.getColumnIndex("properties"));
            // The properties column is null for events logged without properties, and those rows
            // skip JSON parsing entirely.
            if(!TextUtils.isEmpty(eventProperties)) {
                Map<String, String> properties = new HashMap<String, String >();
                try{
                    JSONObject propertiesJson = new JSONObject(eventProperties);
                    Iterator<String> keys = propertiesJson.keys();
                    while(keys.hasNext()){
                        String key = keys.next();
                        // Every value is turned into a string, so a stored
                        // {"duration_milliseconds":1500} becomes the map entry
                        // "duration_milliseconds" -> "1500".
                        String value = String.valueOf(propertiesJson.get(key));
                        properties.put(key, value);
                    }
                    eventBuilder.setProperties(properties);
                } catch (Exception e) {
                    Log.e(TAG, "eventsFromCursor", e);
                    NewRelic.recordHandledException(e);
                }
            }
            events.add(eventBuilder.build());

        }
        return events;
    }

    private void logEvent(String eventName) {
        if (!loggingEnabled) {
            return;
        }
        // Logs an event that has no properties.
        insertEvent(eventName, null);
    }

    /**
     * Returns at once; the insert happens later on the executor thread. A null or empty properties
     * string leaves the properties column out of the row.
     */
    private void insertEvent(final String eventName, final String properties) {

        if(!loggingEnabled){
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The lookup order is: the profile already stored through the content provider,
                // then a network request. A profile fetched from the network is also saved through
                // databaseUpdater, so the next lookup finds it locally.
                if(profileId==null){//make sure we have the profileId
                    Profile profile = ProfileLoader.loadProfile(EvmetorApplication.get().getContentResolver(),
                            EvmetorContentProvider.PROFILE_ME_CONTENT_URI);
                    if(profile!=null){
                        profileId = profile.id;
                    }else{
                        try {
                            Profile newProfile = EvmetorApplication.getRequestsFactoryEx().newGetMyProfileRequest().run().resource;
                            if(newProfile!=null){
                                databaseUpdater.updateMeProfileDetails(newProfile);
                                profileId = newProfile.id;
                            }
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                }
                // Without a profile id the row is not inserted, because each stored event must
                // carry a profile_uuid for readEventsFromCursor.
                if(!TextUtils.isEmpty(profileId)){
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("name", eventName);
                    // The time is taken when the task runs, not when the log method was called, so
                    // an event queued behind slow work gets a later stamp.
                    contentValues.put("time_stamp", new Date().getTime());
                    if (!TextUtils.isEmpty(properties)) {
                        contentValues.put("properties", properties);
                    }
                    contentValues.put("profile_uuid", profileId);
                    database.insert("events_table", null, contentValues);
                    Log.d(TAG, "inserted event: " + contentValues);
                    // After each insert the table is flushed only once it holds at least 100 rows.
                    // For example, 99 stored rows are kept, and the insert that makes 100 sends
                    // all of them.
                    flushEvents(100);
                }
            }
        });
    }

    /**
     * Sends the whole list in one blocking request on the caller's thread and does not touch the
     * local table. A failure throws EvmetorException before the log line is reached.
     */
    public void postEvents(List<Event> events) throws EvmetorException {
        new EventsEndPoint.PostEventsBatchRequest(
                events, Evmetor.getInstance().getAuthTokenManager(),
                Evmetor.getInstance().getClientCredentials()).run();

        Log.d(TAG, "posted events " + events.size());
    }

    /**
     * Reads every stored row with no ordering and posts them only when there are at least
     * flushTreshold rows. A threshold of 1 sends any non-empty table, while 100 is used after
     * inserts.
     */
    private void flushEvents(int flushTreshold) {

        Cursor c = null;
        try {
            c = database.query("events_table", null, null, null, null, null, null);

            // Returning inside the try still runs the finally block, so the cursor is closed on
            // this path too.
            if (c == null || c.getCount() < flushTreshold) {
                return;
            }
            
            List<Event> events = readEventsFromCursor(c);

            postEventsIfOnline(events);

        }catch(Exception e){
            //ignore
        }finally {
            if (c != null)
                c.close();
        }
    }


    public void logAnnotationHighlightAdded() {
        logEvent("AnnotationHighlightAdded");
    }

    public void logAnnotationHighlightDeleted() {
        logEvent("AnnotationHighlightDeleted");
    }

    public void logAnnotationNoteAdded() {
        logEvent("AnnotationNoteAdded");
    }

    public void logAnnotationNoteDeleted() {
        logEvent("AnnotationNoteDeleted");
    }

    public void logAnnotationNoteMoved() {
        logEvent("AnnotationNoteMoved");
    }

    public void logAnnotationNoteViewed() {
        logEvent("AnnotationNoteViewed");
    }

    public void logClearAllPDF() {
        logEvent("ClearAllPDF");
    }

    public void logContactSupport() {
        logEvent("ContactSupport");
    }

    public void logDeleteFile() {
        logEvent("DeleteFile");
    }

    public void logDismissWhatsNew(){
        logEvent("DismissWhatsNew");
    }

    /**
     * If JSONObject.put throws, properties stays null and the event is still logged, just without
     * properties; the other property-building methods below handle errors the same way.
     */
    public void logDocumentAdded(String type) {
        String properties = null;
        try{
            JSONObject json = new JSONObject();
            json.put("type", type);
            properties = json.toString();
        }catch(JSONException e){
            Log.e(TAG, "logDocumentAdded", e);
        }
        insertEvent("DocumentAdd", properties);
    }

    public void logDocumentAddedToFolder() {
        logEvent("DocumentAddedToFolder");
    }

    /**
     * sortOrder and its type must be non-null, since getType().getName() is called on them
     * directly.
     */
    public void logDocumentListSortOrderChanged(SortOrder sortOrder){
        String properties = null;
        try{
            JSONObject json = new JSONObject();
            json.put("sort_order", sortOrder.getType().getName());
            properties = json.toString();
        }catch(JSONException e){
            Log.e(TAG, "logDocumentListSortOrderChanged", e);
        }
        insertEvent("SortOrderChanged", properties);
    }

    public void logDocumentMarkedAsRead() {
        logEvent("DocumentMarkedAsRead");
    }
    
    public void logDocumentMarkedAsUnread(){
        logEvent("DocumentMarkedAsUnread");
    }
    
    public void logDocumentMovedToTrash(){
        // The stored event name, not the method name, is what gets recorded and posted, so several
        // names differ from their methods, such as DocumentMoveToTrash here.
        logEvent("DocumentMoveToTrash");
    }

    public void logDocumentRemovedFromFolder() {
        logEvent("DocumentRemovedFromFolder");
    }

    /**
     * pageUrl must be non-null for getHost. When a document is found, its authors and identifiers
     * are dereferenced directly, so they must be non-null.
     */
    public void logDocumentScrapingFromHtmlResults(Uri pageUrl, Document document, Uri fileUrl) {
        String properties = null;
        try{
            JSONObject json = new JSONObject();
            json.put("host", pageUrl.getHost());
            // Each flag is stored as the string "true" or "false" rather than a JSON boolean.
            json.put("document_found", Boolean.toString(document!=null));
            json.put("title_present", Boolean.toString(document!=null && !TextUtils.isEmpty(document.title)));
            json.put("abstract_present", Boolean.toString(document!=null && !TextUtils.isEmpty(document.abstractString)));
            json.put("authors_present", Boolean.toString(document!=null && !document.authors.isEmpty()));
            // True if the document has any one of the four identifier keys. With no document found
            // it is "false", like the other flags.
            json.put("common_identifiers_present", Boolean.toString(document!=null &&
                    (   (document.identifiers.containsKey("pmid")) ||
                            (document.identifiers.containsKey("arxiv")) ||
                            (document.identifiers.containsKey("doi")) ||
                            (document.identifiers.containsKey("isbn"))
                    )));
            json.put("pdf_file_present", Boolean.toString(fileUrl!=null));
            properties = json.toString();
        }catch(JSONException e){
            Log.e(TAG, "logDocumentScrapingFromHtmlResults", e);
        }
        insertEvent("DocScrapedFromHtmlResults", properties);
    }

    public void logDownloadPDF() {
        logEvent("DownloadPDF");
    }

    public void logEnterSearchTapped() {
        logEvent("SearchEntered");
    }

    public void logMetadataLookup(String result){
        String properties = null;
        try{
            JSONObject json = new JSONObject();
            json.put("result", result);
            properties = json.toString();
        }catch(JSONException e){
            Log.e(TAG, "logMetadataLookup", e);
        }
        insertEvent("MetadataLookup", properties);
    }

    public void logDocumentImportFromHtmlDrawOverOtherAppsPermisionGranted() {
        // Uses a short event name; the import-related events below do the same.
        logEvent("ImportPerm");
    }

    public void logDocumentImportFromHtmlDrawOverOtherAppsPermisionDeclined() {
        logEvent("ImportNoPerm");
    }

    public void logDocumentImportFromHtmlStarted() {
        logEvent("ImportStart");
    }

    public void logDocumentImportFromHtmlMetadataExtractionFailed() {
        logEvent("ImportFail");
    }

    public void logDocumentImportFromHtmlPdfDownloadFailed() {
        logEvent("ImportPDFFail");
    }

    public void logDocumentImportFromHtmlFinishedWithSucces() {
        logEvent("ImportEnd");
    }

    public void logFileAttached() {
        logEvent("AttachFile");
    }

    /**
     * Shares the connection_type key with logOpenPDFInternally; only the event name tells the two
     * apart.
     */
    public void logOpenPDFExternally(String connectionType) {
        String properties = null;
        try{
            JSONObject json = new JSONObject();
            json.put("connection_type", connectionType);
            properties = json.toString();
        }catch(JSONException e){
            Log.e(TAG, "logOpenPDFExternally", e);
        }
        insertEvent("OpenPDFExternally", properties);
    }

    public void logOpenPDFInternally(String connectionType) {
        String properties = null;
        try{
            JSONObject json = new JSONObject();
            json.put("connection_type", connectionType);
            properties = json.toString();
        }catch(JSONException e){
            Log.e(TAG, "logOpenPDFInternally", e);
        }
        insertEvent("OpenPDFInternally", properties);
    }

    public void logOpenWhatsNew() {
        logEvent("OpenWhatsNew");
    }

    public void logPdfFileOpenedViaIntent(String type) {
        String properties = null;
        try{
            JSONObject json = new JSONObject();
            json.put("type", type);
            properties = json.toString();
        }catch(JSONException e){
            Log.e(TAG, "logPdfFileOpenedViaIntent", e);
        }
        // Recorded under the event name OpenInEvmetor, with the intent's type as its only
        // property.
        insertEvent("OpenInEvmetor", properties);
    }

    public void logProfileSettingsUpdated(){
        logEvent("ProfileSettingsUpdated");
    }

    public void logResetDatabase() {
        logEvent("ResetDatabase");
    }

    public void logSuggestAccess(){
        logEvent("SuggestAccess");
    }

    /**
     * Feed events carry the news item's id and content type, and where given the position of the
     * comment, attachable or profile acted on within the item.
     */
    private void logFeedEvent(String eventName, NewsItem<?, ?> newsItem, Integer position) {
        // newsItem must be non-null because its id is read directly.
        String properties = null;
        try{
            JSONObject json = new JSONObject();
            json.put("news_item_id", newsItem.id);
            if (newsItem.content != null) {
                json.put("content_type", newsItem.content.type);
            }
            if (position != null) {
                // Stored as a string, so position 3 becomes "3".
                json.put("position", String.valueOf(position));
            }
            properties = json.toString();
        }catch(JSONException e){
            Log.e(TAG, eventName, e);
        }
        insertEvent(eventName, properties);
    }

    public void logFeedLikeClicked(NewsItem<?, ?> newsItem) {
        logFeedEvent("FeedLike", newsItem, null);
    }

    public void logFeedUnlikeClicked(NewsItem<?, ?> newsItem) {
        logFeedEvent("FeedUnlike", newsItem, null);
    }

    public void logFeedShareClicked(NewsItem<?, ?> newsItem) {
        logFeedEvent("FeedShare", newsItem, null);
    }

    public void logFeedDeletedStatusClicked(NewsItem<?, ?> newsItem) {
        logFeedEvent("FeedStatusDeleted", newsItem, null);
    }

    public void logFeedPostClicked() {
        logEvent("FeedPost");
    }

    public void logFeedAttachDocumentClicked() {
        logEvent("FeedAttachDocument");
    }

    public void logFeedItemViewed(NewsItem<?, ?> newsItem, int position) {
        // The int position is boxed to a non-null Integer, so viewed events always include a
        // position.
        logFeedEvent("FeedItemViewed", newsItem, position);
    }

    public void logFeedGetFullTextAtJournalClicked(NewsItem<?, ?> newsItem, int position) {
        logFeedEvent("FeedFullTextAtJournal", newsItem, position);
    }

    public void logFeedSaveReferenceClicked(NewsItem<?, ?> newsItem, int position) {
        logFeedEvent("FeedSaveReference", newsItem, position);
    }

    public void logFeedFollowUnfollowClicked(NewsItem<?, ?> newsItem, int position) {
        logFeedEvent("FeedFollowUnfollow", newsItem, position);
    }

    public void logFeedPublicationTitleClicked(NewsItem<?, ?> newsItem, int position) {
        logFeedEvent("FeedPublicationTitle", newsItem, position);
    }

    public void logFeedEventCommentAdded(NewsItem<?, ?> newsItem) {
        // Added comments pass no position, while deleted and edited comments below do.
        logFeedEvent("FeedCommentAdded", newsItem, null);
    }

    public void logFeedEventCommentDeleted(NewsItem<?, ?> newsItem, int position) {
        logFeedEvent("FeedCommentDeleted", newsItem, position);
    }

    public void logFeedEventCommentEdited(NewsItem<?, ?> newsItem, int position) {
        logFeedEvent("FeedCommentEdited", newsItem, position);
    }

    public void logSuggestItemClicked(){
        logEvent("SuggestItemClicked");
    }

    public void logSuggestArticleAtJournal(){
        logEvent("SuggestArticleAtJournal");
    }

    public void logSuggestArticleAtJournalFromAbstract(){
        logEvent("SuggestAtJournalFrmAbstract");
    }

    public void logSuggestArticleOpen(){
        logEvent("SuggestArticleOpen");
    }

    public void logSuggestArticleOpenFromAbstract(){
        logEvent("SuggestOpenedFrmAbstract");
    }

    public void logSuggestArticleSaved(){
        logEvent("SuggestArticleSaved");
    }

    public void logSuggestArticleSavedFromAbstract(){
        logEvent("SuggestSavedFrmAbstract");
    }

    public void logSync(String connectionType, String finishCondition) {
        // -1 tells the three-argument form to leave out the duration.
        logSync(connectionType, finishCondition, -1);
    }

    public void logSync(String connectionType, String finishCondition, long durationMillis) {
        String properties = null;
        try{
            JSONObject json = new JSONObject();
            json.put("connection_type", connectionType);
            json.put("finish_condition", finishCondition);
            // Zero counts as a real duration, so a sync of 0 ms stores "duration_milliseconds":0,
            // while any negative value leaves the key out.
            if(durationMillis>=0){
                json.put("duration_milliseconds", durationMillis);
            }
            properties = json.toString();
        }catch(JSONException e){
            Log.e(TAG, "logSync", e);
        }
        insertEvent("Sync", properties);
    }

    public void logUploadProfilePhoto(){
        logEvent("UploadProfilePhoto");
    }

    public void logViewAllDocuments() {
        logEvent("ViewAllDocuments");
    }

    /**
     * fromScreen is stored under the key from_screen as the event's only property.
     */
    public void logViewDocument(String fromScreen) {
        String properties = null;
        try{
            JSONObject json = new JSONObject();
            json.put("from_screen", fromScreen);
            properties = json.toString();
        }catch(JSONException e){
            Log.e(TAG, "logViewDocument", e);
        }        
        insertEvent("ViewDocument", properties);
    }

    public void logViewDrawer() {
        logEvent("ViewDrawer");
    }

    public void logViewFavourites() {
        logEvent("ViewFavourites");
    }

    public void logViewFolder() {
        logEvent("ViewFolder");
    }

    public void logViewGroup() {
        logEvent("ViewGroup");
    }

    public void logViewMyPublications(){
        logEvent("ViewMyPublications");
    }

    public void logViewProfile(){
        logEvent("ViewProfile");
    }

    public void logViewRecentlyAdded() {
        logEvent("ViewRecentlyAdded");
    }

    public void logViewRecentlyRead() {
        logEvent("ViewRecentlyRead");
    }

    public void logViewSettings() {
        logEvent("ViewSettings");
    }

    /**
     * Clears the table only after postEvents returns normally. When offline, or when the post
     * throws EvmetorException, the rows are kept for the next flush. Other runtime exceptions pass
     * up to the catch in flushEvents.
     */
    private void postEventsIfOnline(List<Event> events){
        if (PlatformUtils.isOnline(EvmetorApplication.get())) {
            try {
                postEvents(events);
                clearEventsTable();
            } catch (EvmetorException e) {
                Log.e(TAG, "post events", e);
            }
        }
    }

    /**
     * Queued behind any pending inserts, so every event logged before this call is included. The
     * threshold of 1 sends even a single stored row.
     */
    public void postAllLoggedEvents(){
        if(!loggingEnabled){
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                flushEvents(1);
            }
        });
    }

    /**
     * Cleared on the executor rather than directly, so events logged before this call keep the old
     * id, and the next insert task looks the profile up again.
     */
    public void resetProfileId(){
        if(!loggingEnabled){
            return;
        }
        executor.execute(new Runnable() {
            @Override
                public void run() {
                profileId = null;
            }
        });
    }
}
