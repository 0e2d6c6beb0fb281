/*
 * Imports a web page shared into the app as a new library document and shows a small panel at the
 * bottom of the screen while it does. The flow starts in handleIntent, which reads the shared text
 * as a URL and then either finishes, asks for the draw-over-other-apps permission, or shows the
 * panel and inserts the document. When the permission screen returns with request code 2,
 * handleIntent runs again on the original intent. When the insert succeeds, the panel's button is
 * enabled to open the new document, the logo flips to a tick, and a background service is started
 * to extract metadata from the page. Three seconds after the panel appears it drops down and the
 * activity finishes, unless it has already finished.
 */
package com.evmetor.ui.document_import_html;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.evmetor.EvmetorApplication;
import com.evmetor.R;
import com.evmetor.backend.DocumentMetadataExtractionFromHtmlService;
import com.evmetor.events.EventsLogger;
import com.evmetor.interactor.DocumentInsertInteractor;
import com.evmetor.interactor.Interactor;
import com.evmetor.model.DocumentX;
import com.evmetor.sdk.model.Person;
import com.evmetor.sdk.Evmetor;
import com.evmetor.ui.document.DocumentActivity;
import com.evmetor.ui.root.EvmetorRootActivity;
import com.evmetor.util.PlatformUtils;

import java.util.Collections;

/**
 * This class takes care of importing external HTML pages to Evmetor library.
 */
public class DocumentImportHtmlActivity extends AppCompatActivity {
    private static final String TAG = DocumentImportHtmlActivity.class.getSimpleName();

    /**
     * These view fields are filled by showImportView and stay null until it runs;
     * onDocumentImported checks importButton for null before using it.
     */
    private View importButton;
    private EventsLogger eventsLogger;
    private View buttonLayout;
    private View logoImage;
    private View tickImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window enter and exit animations are turned off, so only the panel's own pop-up and
        // drop-down animations are visible.
        getWindow().setWindowAnimations(0);

        // The intent is handled only on first creation, so recreating the activity does not import
        // the same URL a second time.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }

        eventsLogger = EvmetorApplication.getEventsLogger();

        // The start event is logged on every creation, even when handleIntent has already called
        // finish because no URL was found.
        eventsLogger.logDocumentImportFromHtmlStarted();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The sign-in check runs on every resume, including the return from the permission
        // settings screen, so a signed-out user is sent to the root activity and this one closes.
        if (!Evmetor.getInstance().isSignedIn()) {
            Toast.makeText(this, R.string.error_signin_required, Toast.LENGTH_SHORT).show();
            startActivity(EvmetorRootActivity.createIntent(this, true, false));
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Request code 2 matches the settings screen opened in showOverlayPermissionDialog.
            // The original intent is handled again here, so if permission is still missing the
            // dialog simply reappears.
            case 2:
                if (PlatformUtils.hasDrawOverOtherAppsPermission(this)) {
                    eventsLogger.logDocumentImportFromHtmlDrawOverOtherAppsPermisionGranted();
                } else {
                    eventsLogger.logDocumentImportFromHtmlDrawOverOtherAppsPermisionDeclined();
                }
                handleIntent(getIntent());
                break;
            default:
                break;
        }
    }

    private void handleIntent(Intent intent) {
        Uri uri = extractUrl(intent);

        if (uri == null) {
            Toast.makeText(this, R.string.error_no_html_url_in_bundle, Toast.LENGTH_SHORT).show();
            Log.w(TAG, "Nothing to import");
            finish();
        } else if (!PlatformUtils.hasDrawOverOtherAppsPermission(this)) {
            showOverlayPermissionDialog();
        } else {
            showImportView();
            importDocument(uri);
        }
    }

    private void showImportView() {
        // Both animators are loaded up front. The drop-down animator is final because the delayed
        // runnable below captures it.
        final AnimatorSet popUpAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.pop_up);
        final AnimatorSet dropDownAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.drop_down);

        // The panel is inflated without a parent and then added to the window as extra content, on
        // top of whatever content the activity already has.
        View v = getLayoutInflater().inflate(R.layout.activity_document_import, null);
        importButton = v.findViewById(R.id.importDocumentBtn);
        // The button stays disabled until the insert succeeds, because it needs the new document's
        // URI to open it.
        importButton.setEnabled(false);

        buttonLayout = v.findViewById(R.id.buttonLayout);
        logoImage = v.findViewById(R.id.logoImageView);
        tickImage = v.findViewById(R.id.tickImageView);

        // The tick starts fully transparent and only becomes visible through the flip-in
        // animation.
        tickImage.setAlpha(0f);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it, so
        // the app underneath stays usable while the panel is shown.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        getWindow().addContentView(v, params);

        popUpAnimation.setTarget(buttonLayout);
        popUpAnimation.start();

        // This makes the buttonLayout disappear after 3 seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dropDownAnimation.setTarget(buttonLayout);
                dropDownAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The isFinishing guard skips a second finish when openDocument has
                        // already closed the activity before the drop-down ends.
                        if (!isFinishing()) {
                            finish();
                            // Passing 0, 0 removes the exit transition, so the activity disappears
                            // exactly where the drop-down animation ends.
                            overridePendingTransition(0, 0);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                dropDownAnimation.start();
            }
        }, 3000);
    }

    /**
     * Cancel ends the import with a toast. OK opens the system overlay-permission screen scoped to
     * this package, and its result returns to onActivityResult with code 2.
     */
    private void showOverlayPermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.draw_over_other_apps_permission_dialog_title)
                .setMessage(R.string.draw_over_other_apps_permission_request_dialog_message)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(DocumentImportHtmlActivity.this, R.string.importing_document_error_required_permission_not_granted, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 2);
                    }
                })
                .show();
    }

    /**
     * Only ACTION_SEND intents with non-empty EXTRA_TEXT produce a URI; everything else returns
     * null. Uri.parse does not validate its input, so any shared text, URL or not, becomes a URI
     * here.
     */
    private Uri extractUrl(Intent intent) {
        Uri uri = null;

        if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getExtras() != null) {
            String url = intent.getExtras().getString(Intent.EXTRA_TEXT);
            if (!TextUtils.isEmpty(url)) {
                uri = Uri.parse(url);
            }
        }
        return uri;
    }

    /**
     * The new document is titled "Imported from " plus the URL, has type "journal", and keeps the
     * URL as its single link. Its metadata state marks that metadata extraction and PDF download
     * are still pending. On success the callback receives the inserted document's URI. On failure
     * only a toast is shown, the button stays disabled, and the panel still closes on its timer.
     */
    private void importDocument(final Uri url) {
        new DocumentInsertInteractor(this, EvmetorApplication.getRequestsFactoryEx())
                .execute(new DocumentInsertInteractor.Params(0L, null, "Imported from " + url,
                                Collections.<Person>emptyList(), Collections.emptyList(),
                                null, "journal", null, null, null, null, null, Collections.<String, String>emptyMap(),
                                Collections.singletonList(url.toString()), DocumentX.MetadataState.METADATA_EXTRACTION_AND_PDF_DOWNLOAD_PENDING),
                        new Interactor.Callback<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                onDocumentImported(url, uri);
                            }

                            @Override
                            public void onFailure(Exception e) {
                                Toast.makeText(DocumentImportHtmlActivity.this, R.string.importing_document_error, Toast.LENGTH_SHORT).show();
                            }
                        });
    }

    /**
     * Here url is the page that was shared and uri is the newly inserted document. The metadata
     * service is started even when the panel is missing, so extraction does not depend on the UI.
     */
    private void onDocumentImported(Uri url, final Uri uri) {
        if (importButton != null) {
            importButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDocument(uri);
                }
            });
            importButton.setEnabled(true);

            flipAnimation();
        }

        startService(DocumentMetadataExtractionFromHtmlService.getIntent(this, uri, url));
    }

    /**
     * After 1500 ms, the logo flip-out and the tick flip-in start together, so one image turns
     * away as the other turns into view.
     */
    private void flipAnimation() {
        final AnimatorSet flipOutAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.filp_out);
        final AnimatorSet flipInAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.filp_in);

        // This flips the logo into the tick after 1.5 seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                flipOutAnimation.setTarget(logoImage);
                flipInAnimation.setTarget(tickImage);

                flipOutAnimation.start();
                flipInAnimation.start();
            }
        }, 1500);
    }

    private void openDocument(Uri uri) {
        Intent intent = DocumentActivity.createIntentForViewingDocument(this, uri, false);
        // On Lollipop and later, the document opens in a cleared task as a separate document;
        // earlier versions only get a new task. In both cases this overlay activity is finished
        // afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
        finish();
    }
}
