/*
 * On click, ends the current session, then stops and closes the shared remote connection. It then
 * shows a short toast saying the disconnect is permanent and dismisses the owning
 * DisconnectDialog.
 */
package sdk.pendo.io.dialog;

import android.view.View;
import android.widget.Toast;

import sdk.pendo.io.R;
import sdk.pendo.io.remote.RemoteConnection;
import sdk.pendo.io.session.SessionState;

public class DisconnectClickListener implements View.OnClickListener {

    private final DisconnectDialog owner;

    public DisconnectClickListener(DisconnectDialog dialog) {
        owner = dialog;
    }

    @Override
    public void onClick(View v) {
        SessionState.endSession();
        RemoteConnection connection = RemoteConnection.INSTANCE;
        connection.stop();
        connection.close();
        // The owner must still be attached here, because its activity and resources supply the
        // toast.
        Toast.makeText(owner.getActivity(), owner.getResources().getString(R.string.insert_disconnected_permanently), Toast.LENGTH_SHORT).show();
        owner.dismiss();
    }
}
