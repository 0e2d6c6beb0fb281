/*
 * Click listener that only dismisses its DisconnectDialog, leaving the session and the remote
 * connection untouched.
 */
package sdk.pendo.io.dialog;

import android.view.View;

public class DismissClickListener implements View.OnClickListener {

    private final DisconnectDialog owner;

    public DismissClickListener(DisconnectDialog dialog) {
        owner = dialog;
    }

    @Override
    public void onClick(View v) {
        owner.dismiss();
    }
}
