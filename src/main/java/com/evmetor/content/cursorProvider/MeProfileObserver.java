package com.evmetor.content.cursorProvider;

import android.content.ContentResolver;
import android.os.Handler;

import com.evmetor.content.ProfileX;
import com.evmetor.database.EvmetorContentProvider;

import unnamed.MeProfileContentObserver;
import unnamed.MeProfileLoaderTask;

/**
 * An abstract observer on the @me profile. The Changes includes any change to the profile, as state, etc.
 * <p/>
 * This is useful when we want to react to the profile changes in any condition.
 *
 */
public abstract class MeProfileObserver {

    private final ContentResolver contentResolver;

    public static ContentResolver getContentResolver(MeProfileObserver observer) {
        return observer.contentResolver;
    }

    public MeProfileObserver(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
        registerObserver();
    }

    public final void init() {
        new MeProfileLoaderTask(this).execute();
    }

    private void registerObserver() {
        MeProfileContentObserver contentObserver = new MeProfileContentObserver(this, new Handler());
        contentResolver.registerContentObserver(EvmetorContentProvider.PROFILE_ME_CONTENT_URI,
                /* notifyForDescendants */true,
                contentObserver);
    }

    public abstract void onMeProfileLoaded(ProfileX profileX);
}
