/*
 * Casts an untyped argument to Profile and forwards it to the callback's onLoadFinished; a
 * non-null non-Profile argument throws ClassCastException.
 */
package unnamed;

import com.evmetor.interactor.ProfileObserverBaseInteractor;
import com.evmetor.sdk.model.Profile;

public final class ProfileObserverDefaults {
  public static void onLoadFinished(ProfileObserverBaseInteractor.Callback self, Object profile) {
    self.onLoadFinished((Profile) profile);
  }
}
