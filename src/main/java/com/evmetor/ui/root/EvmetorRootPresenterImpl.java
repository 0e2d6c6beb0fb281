/*
 * Decides from shared preferences whether the root screen's what's-new banner shows, and logs what
 * the user does with it. At startup, run shows the banner or hides it without animation.
 * Dismissing it hides it with animation, logs the dismissal and marks the news as shown, so later
 * runs keep it hidden until the version code rises. Opening it only shows the dialog and logs, so
 * the banner stays.
 */
package com.evmetor.ui.root;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.evmetor.EvmetorApplication;

public class EvmetorRootPresenterImpl implements EvmetorRootPresenter {



    public final Context context;
    public final EvmetorRootView view;
    public final WhatsNewStateInteractor whatsNewInteractor;

    public EvmetorRootPresenterImpl(final Context context, final EvmetorRootView view) {
        this.context = context;
        this.view = view;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        whatsNewInteractor = new WhatsNewStateInteractor(prefs);
    }

    @Override
    public void onDismissWhatsNewClicked() {
        view.hideWhatsNewView(true);
        EvmetorApplication.getEventsLogger().logDismissWhatsNew();
        whatsNewInteractor.setLatestVersionNewsShown();
    }

    @Override
    public void onWhatsNewClicked() {
        view.openWhatsNewInformation();
        EvmetorApplication.getEventsLogger().logOpenWhatsNew();
    }

    @Override
    public void run(final Bundle bundle) {
        if (whatsNewInteractor.shouldShowLatestVersionNews(context)) {
            view.showWhatsNewView();
        } else {
            view.hideWhatsNewView(false);
        }
    }
}
