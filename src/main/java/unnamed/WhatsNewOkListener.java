/*
 * Keeps the dialog fragment and dismisses it on any button, whatever the which value is.
 */
package unnamed;

import android.content.DialogInterface;

import com.evmetor.ui.library.WhatsNewDialogFragment;

/** OK on the what's-new dialog closes it. */
public class WhatsNewOkListener implements DialogInterface.OnClickListener {

    private final WhatsNewDialogFragment fragment;

    public WhatsNewOkListener(WhatsNewDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.dismiss();
    }
}
