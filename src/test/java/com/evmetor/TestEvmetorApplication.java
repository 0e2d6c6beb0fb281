/*
 * Before the app's own onCreate runs, closes and clears the static instance of each of the two
 * database helpers. super.onCreate() then runs with both set to null.
 */
package com.evmetor;

import com.evmetor.database.EvmetorSQLOpenHelper;
import com.evmetor.events.database.EventsSQLiteOpenHelper;

/**
 * The app as each test starts it (robolectric.properties): the database helpers are singletons that
 * outlive a test's app, so the ones an earlier test left are closed first and the app opens its own.
 */
public class TestEvmetorApplication extends EvmetorApplication {

    @Override
    public void onCreate() {
        if (EvmetorSQLOpenHelper.instance != null) {
            EvmetorSQLOpenHelper.instance.close();
            EvmetorSQLOpenHelper.instance = null;
        }
        if (EventsSQLiteOpenHelper.instance != null) {
            EventsSQLiteOpenHelper.instance.close();
            EventsSQLiteOpenHelper.instance = null;
        }
        // Called last, after both instances are cleared, so nothing during startup reuses a helper
        // left by an earlier test.
        super.onCreate();
    }
}
