package unnamed;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.configuration.AnnotationConfiguration;
import com.pspdfkit.annotations.configuration.LineAnnotationConfiguration;

/**
 * Default build implementation for line annotation configuration builders.
 */
public final class LineAnnotationConfigDefaults {

  /**
   * Builds the configuration from the given builder.
   */
  @NonNull
  public static AnnotationConfiguration buildDefault(LineAnnotationConfiguration.Builder builder) {
    return builder.build_2();
  }
}
