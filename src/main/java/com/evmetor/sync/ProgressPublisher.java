/*
 * Lets a task report progress: a registered listener gets the publisher back and reads a message
 * built from Resources.
 */
package com.evmetor.sync;

import android.content.res.Resources;

public interface ProgressPublisher {
    void setListener(ProgressPublisherListener listener);
    String getMessage(Resources resources);

    interface ProgressPublisherListener {
        public void onProgress(ProgressPublisher progressPublisher);
    }
}
