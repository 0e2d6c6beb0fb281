/*
 * Entry screen for pdfs opened or shared from other apps. handleIntent turns a view or send intent
 * into a uri, copying non-web content into the cache directory, and shows
 * PdfUriIntentHandlerDialogFragment, which calls back through PdfDownloadListener. A new document
 * opens DataExtractionPdfFragment, whose presenter later calls the DataExtractionPresenterListener
 * methods. Each terminal callback starts the next activity and finishes this one, and sign-in is
 * checked on every resume.
 */
package com.evmetor.ui.document_data_extraction_pdf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.widget.Toast;

import com.evmetor.R;
import com.evmetor.model.DocumentX;
import com.evmetor.sdk.Evmetor;
import com.evmetor.ui.document.DocumentActivity;
import com.evmetor.ui.root.EvmetorRootActivity;
import com.evmetor.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class DataExtractionPdfActivity extends AppCompatActivity
        implements DataExtractionPdfPresenter.DataExtractionPresenterListener, PdfUriIntentHandlerDialogFragment.PdfDownloadListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_single);
        final Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The intent is handled only on a fresh start; on recreation the fragment manager restores
        // the dialog or fragment already shown. An intent that nothing handles closes the screen
        // at once.
        if (savedInstanceState == null && !handleIntent(getIntent())) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a session lost mid-flow also sends the user to sign in and ends
        // this screen.
        if (!Evmetor.getInstance().isSignedIn()) {
            Toast.makeText(this, R.string.error_signin_required, Toast.LENGTH_SHORT).show();
            final Intent loginIntent = EvmetorRootActivity.createIntent(this, true, false);
            startActivity(loginIntent);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unlike in onCreate, an unhandled new intent is ignored and the current screen stays.
        handleIntent(intent);
    }

    private boolean handleIntent(Intent intent) {
        boolean handledIntent = false;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // A web link goes to the dialog as it is, which downloads it; other uris are copied.
            final Uri pdfUri = intent.getData();
            final boolean webLink = "http".equals(pdfUri.getScheme()) || "https".equals(pdfUri.getScheme());
            final File fileUri = webLink ? null : copyToCacheFile(pdfUri);
            // Only a view intent whose MIME type is exactly application/pdf is handled; a non-web
            // uri is copied before this test, so the copy happens even when the type does not
            // match.
            if ((webLink || fileUri != null) && "application/pdf".equals(intent.getType())) {
                PdfUriIntentHandlerDialogFragment.newInstance(webLink ? pdfUri : Uri.fromFile(fileUri)).show(getSupportFragmentManager(), PdfUriIntentHandlerDialogFragment.DIALOG_TAG);
                handledIntent = true;
            }
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            File fileUri;
            // A send intent has no type check; it is handled whenever the stream extra can be
            // copied.
            if ((fileUri = copyToCacheFile((Uri) intent.getExtras().get(Intent.EXTRA_STREAM))) != null) {
                PdfUriIntentHandlerDialogFragment.newInstance(Uri.fromFile(fileUri)).show(getSupportFragmentManager(), PdfUriIntentHandlerDialogFragment.DIALOG_TAG);
                handledIntent = true;
            }
        }
        return handledIntent;
    }

    /**
     * Copies the content behind the uri into the cache directory under its last path segment and
     * returns the new file, or null on any exception.
     */
    private File copyToCacheFile(Uri fileUri) {
        File destinationFile;

        try {
            final File cacheDir = getCacheDir();
            destinationFile = new File(cacheDir, fileUri.getLastPathSegment());
            // Rejects names that escape the cache directory: with the cache at /data/app/cache, a
            // segment of ../prefs.xml resolves to /data/app/prefs.xml, which lacks the
            // /data/app/cache/ prefix. The trailing separator also rejects a segment of "." that
            // resolves to the directory itself.
            if (!destinationFile.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                throw new IOException("File name resolves outside the cache directory");
            }
            FileUtils.copyInputStreamToFile(getContentResolver().openInputStream(fileUri), destinationFile);
        } catch (Exception e) {
            destinationFile = null;
        }

        return destinationFile;
    }

    @Override
    public void onDocumentDoesNotExist(Uri localFileUri) {
        showExtractionFragment(localFileUri);
    }

    @Override
    public void onPdfDownloadError(Exception e) {
        Toast.makeText(this, R.string.error_file_download, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onNotAPdfError(Exception e) {
        Toast.makeText(this, R.string.pdf_error_pdf_invalid, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void showExtractionFragment(Uri localFileUri) {
        final Fragment fragment = DataExtractionPdfFragment.createInstance(localFileUri);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container_left, fragment, DataExtractionPdfFragment.FRAGMENT_TAG);
        // commitAllowingStateLoss does not throw if the activity state was already saved, but the
        // replacement may then be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onDocumentAlreadyExists(Uri documentUri) {
        // Reached when the file's hash matches a stored file, so the stored document is opened for
        // viewing instead of being imported again.
        final Intent intent = DocumentActivity.createIntentForViewingDocument(this, documentUri, false);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDataExtractionFinished(DocumentX document, Uri localFileUri, String remoteUrl) {
        final Intent intent = DocumentActivity.createIntentForImportDocumentFromPdf(this, document, localFileUri, remoteUrl);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDataExtractionDiscarded() {
        final Intent intent = EvmetorRootActivity.createIntent(this, false, false);
        startActivity(intent);
        finish();
    }
}
