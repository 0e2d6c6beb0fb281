/*
 * Keeps, in shared preferences, the last app version code seen and whether its news should still
 * show. shouldShowLatestVersionNews first records a higher version code, which turns the flag back
 * on, then reads the flag, so news shows after an upgrade until setLatestVersionNewsShown clears
 * it.
 */
package com.evmetor.ui.root;

import android.content.Context;
import android.content.SharedPreferences;

import com.evmetor.util.PlatformUtils;

public class WhatsNewStateInteractor {


    public final SharedPreferences prefs;

    public WhatsNewStateInteractor(final SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public final void updateLastVersionCode(Context context) {
        int currentVersionCode = PlatformUtils.getAppVersionCode(context);
        int lastVersionCode = prefs.getInt("showNewsLastVersionCode", 0);

        // For example, stored 41 and current 42 saves 42 and sets showNews; an equal or lower code
        // changes nothing, and a missing key reads as 0.
        if (currentVersionCode > lastVersionCode) {
            saveVersionNewsState(currentVersionCode);
        }
    }

    public final void saveVersionNewsState(int versionCode) {
        prefs.edit()
                .putInt("showNewsLastVersionCode", versionCode)
                .putBoolean("showNews", true)
                .apply();
    }

    public void setLatestVersionNewsShown() {
        prefs.edit()
                .putBoolean("showNews", false)
                .apply();
    }


    public boolean shouldShowLatestVersionNews(Context context) {
        updateLastVersionCode(context);
        return prefs.getBoolean("showNews", true);
    }
}
