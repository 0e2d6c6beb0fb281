/*
 * Forwards a file annotation configuration builder's build call to its build_2 method and returns
 * the resulting annotation configuration.
 */
package unnamed;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.configuration.AnnotationConfiguration;
import com.pspdfkit.annotations.configuration.FileAnnotationConfiguration;

public final class AnnotationConfigDefaults {
  @NonNull public static AnnotationConfiguration build(FileAnnotationConfiguration.Builder self) {
    return self.build_2();
  }
}
