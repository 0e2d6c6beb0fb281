/*
 * Started-service counterpart of IndexJobService, used when JobScheduler is not. Each start
 * command runs the Indexer on its own thread, and the service stops itself when the indexer
 * completes. Binding is not supported, since onBind returns null.
 */
package com.evmetor.backend.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

public class IndexService extends Service {

    public static final String TAG = IndexService.class.getName();

    public Indexer indexer;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "Index service created: " + this.toString());

        // Created in onCreate, so one Indexer serves every start command this service instance
        // receives.
        indexer = new Indexer(this) {
            @Override
            public void completeIndexing(Context context) {
                stopSelf();
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "Index service destroyed: " + this.toString());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Index service onStartCommand(): " + this.toString());

        indexer.doIndex();

        return START_STICKY;
    }

}
