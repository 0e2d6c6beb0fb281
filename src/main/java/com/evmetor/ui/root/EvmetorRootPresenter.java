/*
 * Contract for the root screen's what's-new banner: the view reports startup and clicks, and the
 * presenter answers through EvmetorRootView.
 */
package com.evmetor.ui.root;

import android.os.Bundle;

public interface EvmetorRootPresenter {

    interface EvmetorRootView {
        void hideWhatsNewView(boolean animated);
        void showWhatsNewView();
        void openWhatsNewInformation();
    }

    void onDismissWhatsNewClicked();

    void onWhatsNewClicked();

    void run(Bundle bundle);
}
