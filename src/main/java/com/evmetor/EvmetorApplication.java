/*
 * Builds, in dependency order, the SDK entry point, the extended request factory, the
 * configuration manager, the event logger, the downloader and an image loader, and publishes them
 * through static fields. Each later object takes one built before it, so the order of steps in
 * onCreate matters. The static getters and the public image loader hold null until onCreate has
 * reached their assignments.
 */
package com.evmetor;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.LruCache;

import java.io.File;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.evmetor.analytics.Analytics;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.events.EventsLogger;
import com.evmetor.interactor.EvmetorFileDownloaderInteractor;
import com.evmetor.internal_sdk.RequestFactoryExImpl;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.notifications.NotificationChannelsHelper;
import com.evmetor.sdk.AuthTokenManager;
import com.evmetor.sdk.ClientCredentials;
import com.evmetor.sdk.DefaultRequestsFactory;
import com.evmetor.sdk.Evmetor;
import com.evmetor.sdk.EvmetorSettings;
import com.evmetor.util.ConfigManager;

/**
 * The app's process: builds the SDK and the shared objects every screen reaches through the static
 * getters, before any activity is created.
 */
public class EvmetorApplication extends Application {

    /**
     * Set in onCreate to the Application, which lives as long as the process; get() hands it out
     * as a Context.
     */
    private static EvmetorApplication instance;
    /**
     * Like the three private fields below, assigned only in onCreate, so every reader sees the
     * same instance once the process has started.
     */
    private static RequestsFactoryEx requestsFactoryEx;
    private static ConfigManager configurationManager;
    private static EventsLogger eventsLogger;
    private static EvmetorFileDownloaderInteractor downloader;

    /**
     * Public and non-final, read directly rather than through a getter; null until onCreate
     * reaches its assignment.
     */
    public static ImageLoader volleyImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so get() already returns this context while the objects below are being built.
        instance = this;

        // The app's own credentials are hidden in the code; those of the API server it is pointed
        // at come with the API base (EvmetorSettings).
        ClientCredentials clientCredentials = EvmetorSettings.getClientCredentials();
        // Evmetor.initialize must run before the token manager is asked for; the same manager and
        // credentials then go to both the default factory and the extended factory that wraps it.
        AuthTokenManager authTokenManager = Evmetor.initialize(this, clientCredentials).getAuthTokenManager();
        requestsFactoryEx = new RequestFactoryExImpl(
                new DefaultRequestsFactory(authTokenManager, clientCredentials), authTokenManager, clientCredentials);

        configurationManager = new ConfigManager(PreferenceManager.getDefaultSharedPreferences(this), getContentResolver());
        // The analytics flag is read once here and passed as a plain boolean value.
        eventsLogger = new EventsLogger(this, configurationManager.isAnalyticsEnabled(), new DatabaseUpdater(this));
        // Needs requestsFactoryEx, so it must come after the factory is built.
        downloader = new EvmetorFileDownloaderInteractor(this, requestsFactoryEx);
        // The queue Volley.newRequestQueue builds, without its legacy HTTP client branch.
        RequestQueue imageQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        // Starts the queue's cache and network dispatcher threads; requests added to a queue that
        // was never started are never served.
        imageQueue.start();
        volleyImageLoader = new ImageLoader(imageQueue, new ImageLoader.ImageCache() {
            // With the default sizeOf, LruCache counts entries, not bytes: it keeps the 32 most
            // recently used bitmaps whatever their size and evicts the least recently used on the
            // 33rd put.
            private final LruCache<String, Bitmap> cache = new LruCache<>(32);

            @Override
            public Bitmap getBitmap(String url) {
                // The key ImageLoader passes is its own cache key, built from the URL and the
                // requested size and scale type, so one URL at two sizes takes two entries.
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });

        // Adobe Mobile reads its servers from assets/ADBMobileConfig.json; this build has none, so
        // it sends nothing.
        Analytics.getInstance().init(new Analytics.Manager.Builder(this).setAdobeAnalyticsManager(null).build());
        new NotificationChannelsHelper(this).initChannels();
    }

    /**
     * Returns the Application itself as a Context; null if called before onCreate.
     */
    public static Context get() {
        return instance;
    }

    public static RequestsFactoryEx getRequestsFactoryEx() {
        return requestsFactoryEx;
    }

    public static ConfigManager getConfigurationManager() {
        return configurationManager;
    }

    public static EventsLogger getEventsLogger() {
        return eventsLogger;
    }

    public static EvmetorFileDownloaderInteractor getDownloader() {
        return downloader;
    }
}
