/*
 * Calls a on the given m5 with the annotation, matrix, zoom scale and a fixed true, returning its
 * result.
 */
package unnamed;

import android.graphics.Matrix;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.internal.m5;

public final class AnnotationMatrixDefaults {
  public static boolean transform(m5 self, Annotation annotation, Matrix matrix, float zoomScale) {
    return self.a(annotation, matrix, zoomScale, true);
  }
}
