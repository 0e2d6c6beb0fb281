package unnamed;

import androidx.annotation.NonNull;

import com.pspdfkit.annotations.configuration.AnnotationConfiguration;
import com.pspdfkit.annotations.configuration.EraserToolConfiguration;

/**
 * Default build implementation for {@link EraserToolConfiguration.Builder}.
 */
public final class EraserToolConfigs {

  /**
   * Builds the configuration by delegating to the builder.
   */
  @NonNull
  public static AnnotationConfiguration $default$build(EraserToolConfiguration.Builder builder) {
    // Returns whatever build_2 produces, with no extra checks or changes.
    return builder.build_2();
  }
}
