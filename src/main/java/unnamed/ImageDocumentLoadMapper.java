/*
 * RxJava mapping function, shared as one instance, that casts its input to rb, passes it to
 * ImageDocumentLoader.f and returns that same object.
 */
package unnamed;

import com.pspdfkit.document.ImageDocumentLoader;
import com.pspdfkit.internal.rb;

import io.reactivex.functions.Function;

public final class ImageDocumentLoadMapper implements Function {
    public static final ImageDocumentLoadMapper INSTANCE = new ImageDocumentLoadMapper();

    @Override
    public final Object apply(Object o) {
        rb libDoc = (rb) o;
        ImageDocumentLoader.f(libDoc);
        return libDoc;
    }
}
