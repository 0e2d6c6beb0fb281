/*
 * Holds the news feed list, the next-page URI and page bookkeeping in a retained fragment, so the
 * data outlives activity recreation. Page sizes form a list trimmed from either end. Previous-page
 * URIs are indexed by the restore page count, and a set records which page URIs have already had
 * events sent.
 */
package com.evmetor.ui.news_feed;

import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;

import com.evmetor.ui.news_feed.feed_item.FeedItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * News Feed entry data.
 */
public class DataFragment extends Fragment {

    public static String TAG = DataFragment.class.getSimpleName();

    private List<FeedItem> items = new ArrayList<>();
    private Uri nextFeedPageUri = null;
    private List<FeedItem> firstPageItems = new ArrayList<>();
    private List<Uri> previousPageUris = new ArrayList<>();
    private List<Integer> pageSizes = new ArrayList<>();
    private int restorePageCount;
    private Set<Uri> sentEventUris = new HashSet<>();

    public void setItems(List<FeedItem> items) {
        this.items = items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps these fields across configuration changes instead of
        // rebuilding them.
        setRetainInstance(true);
    }

    public void setData(List<FeedItem> items, Uri nextFeedPageUri) {
        this.items = items;
        this.nextFeedPageUri = nextFeedPageUri;
    }

    public List<FeedItem> getItems() {
        return this.items;
    }

    public Uri getNextFeedPage() {
        return nextFeedPageUri;
    }

    public List<FeedItem> getFirstPageItems() {
        return firstPageItems;
    }

    public void setFirstPageItems(List<FeedItem> firstPageItems) {
        this.firstPageItems = firstPageItems;
    }

    /**
     * Indexes by restorePageCount minus 2: with a count of 3 this reads entry 1, so the count must
     * be at least 2 and that entry must exist.
     */
    public Uri getPreviousPageUri() {
        return previousPageUris.get(restorePageCount - 2);
    }

    public Uri removePreviousPageUri() {
        return previousPageUris.remove(restorePageCount - 2);
    }

    public void addPreviousPageUris(Uri previousPageUri) {
        previousPageUris.add(previousPageUri);
    }

    public void addPageSize(int size) {
        pageSizes.add(size);
    }

    public void addPageSizeToTop(int size) {
        pageSizes.add(0, size);
    }

    /**
     * Pops the first page size, returning 0 when none are stored.
     */
    public int removeTopPageSize() {
        int size;
        if (pageSizes.isEmpty()) {
            size = 0;
        } else {
            size = pageSizes.get(0);
            pageSizes.remove(0);
        }
        return size;
    }

    public int removeBottomPageSize() {
        int size;
        if (pageSizes.isEmpty()) {
            size = 0;
        } else {
            size = pageSizes.remove(pageSizes.size() - 1);
        }
        return size;
    }

    /**
     * Clears the page bookkeeping and sent-event records but leaves items, the next-page URI and
     * restorePageCount unchanged.
     */
    public void resetPages() {
        pageSizes.clear();
        previousPageUris.clear();
        firstPageItems.clear();
        sentEventUris.clear();
    }

    public int getRestorePageCount() {
        return restorePageCount;
    }

    public void incrementRestorePageCount() {
        restorePageCount++;
    }

    public void decrementRestorePageCount() {
        restorePageCount--;
    }

    /**
     * Tests and records in one call: the first query for a URI returns false, and every later one
     * returns true.
     */
    public boolean isEventsSent(Uri nextPageUri) {
        boolean eventsSent = sentEventUris.contains(nextPageUri);
        sentEventUris.add(nextPageUri);
        return eventsSent;
    }
}
