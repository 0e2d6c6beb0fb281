/*
 * Builds a full-screen dialog with no title and a transparent background, using a layout and image
 * view given through fragment arguments. It falls back to capture_fail and imageViewFail when no
 * arguments are set. Tapping the image's parent view dismisses the dialog. The dialog is kept in a
 * static field, so the tap listener and other callers reach it through getCurrentDialog. Each
 * onCreateDialog call replaces that field. The fragment is retained across configuration changes,
 * and onDestroyView keeps the retained dialog from being dismissed along with the view.
 */
package sdk.pendo.io.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.newrelic.agent.android.instrumentation.Instrumented;

import sdk.pendo.io.R;

@Instrumented
public class CaptureFailDialog extends DialogFragment {

    /**
     * Static and overwritten on each onCreateDialog, so it always points to the most recently
     * created dialog.
     */
    public static Dialog dialog;
    public static final int transparentColorRes = R.color.colorTransparent;

    public static Dialog getCurrentDialog() {
        return dialog;
    }

    /**
     * Puts the IDs in the arguments under "layoutID" and "imageID", the keys that onCreateDialog
     * reads back.
     */
    public static CaptureFailDialog newInstance(int layoutId, int imageID) {

        CaptureFailDialog f = new CaptureFailDialog();
        Bundle args = new Bundle();
        args.putInt("layoutID", layoutId);
        args.putInt("imageID", imageID);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        int layoutID = R.layout.capture_fail;
        int viewID = R.id.imageViewFail;
        // When the arguments exist but lack a key, Bundle.getInt returns 0 instead of the default.
        if (getArguments() != null) {
            layoutID = getArguments().getInt("layoutID");
            viewID = getArguments().getInt("imageID");
        }

        setRetainInstance(true);
        setCancelable(true);
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutID);

        // Looked up only after setContentView, because before that the dialog has no views. The
        // layout must contain this ID for the parent lookup to work.
        ImageView imageView = dialog.findViewById(viewID);

        // Tapping anywhere in the image's container dismisses the dialog
        @SuppressWarnings("ConstantConditions")
        View parent = (View) imageView.getParent();
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CaptureFailDialog.getCurrentDialog().dismiss();
            }
        });
        final Window window = dialog.getWindow();
        // Set after setContentView so the window spans the whole screen around the content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(transparentColorRes)));

        return dialog;
    }

    @Override
    public void onDestroyView() {

        // Clearing the dismiss message stops the retained fragment's dialog from being dismissed
        // when its view is torn down.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
