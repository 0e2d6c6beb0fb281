/*
 * Bridges native document signing to a SignatureProvider: signData maps the native hash algorithm
 * to a HashAlgorithm, has the provider sign the bytes, and reports through the asynchronous
 * callback. Each path ends in a complete call, with true and the signature or with false and an
 * empty array.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.pspdfkit.internal.d;
import com.pspdfkit.internal.y7;
import com.pspdfkit.internal.jni.NativeAsyncSignatureCallback;
import com.pspdfkit.internal.jni.NativeDocumentSignerDelegate;
import com.pspdfkit.internal.jni.NativeHashAlgorithm;
import com.pspdfkit.signatures.HashAlgorithm;
import com.pspdfkit.signatures.provider.SignatureProvider;
import com.pspdfkit.utils.PdfLog;

public class SignatureProviderSignerDelegate extends NativeDocumentSignerDelegate {

    @NonNull
    public final SignatureProvider signatureProvider;

    /**
     * Creates a new instance of this delegate with the {@link SignatureProvider} that will be used to create a digital signature.
     *
     * @param signatureProvider The {@link SignatureProvider} implementation.
     */
    public SignatureProviderSignerDelegate(@NonNull SignatureProvider signatureProvider) {
        d.a(signatureProvider, "signatureProvider");
        this.signatureProvider = signatureProvider;
    }

    @Override
    public void signData(@NonNull byte[] data, @NonNull NativeHashAlgorithm nativeHashAlgorithm, @NonNull NativeAsyncSignatureCallback callback) {
        HashAlgorithm hashAlgorithm = y7.a(nativeHashAlgorithm);
        // With no mapping for the native algorithm, the failure is logged and reported without
        // consulting the provider.
        if (hashAlgorithm == null) {
            PdfLog.e("PSPDFKit.Signatures", new IllegalStateException("No matching HashAlgorithm found for NativeHashAlgorithm " + nativeHashAlgorithm.name()), null);
            callback.complete(false, new byte[0]);
            return;
        }
        try {
            byte[] signedData = signatureProvider.signData(data, hashAlgorithm);
            // A null signature counts as failure, so every complete call receives a non-null
            // array.
            if (signedData == null) {
                PdfLog.e("PSPDFKit.Signatures", "SignatureProvider returned a null signature.");
                callback.complete(false, new byte[0]);
            } else {
                callback.complete(true, signedData);
            }
        } catch (Exception e) {
            PdfLog.e("PSPDFKit.Signatures", e, "SignatureProvider threw exception while signing data.");
            callback.complete(false, new byte[0]);
        }
    }
}
