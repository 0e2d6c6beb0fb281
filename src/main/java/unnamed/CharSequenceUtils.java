/*
 * Returns true for a null sequence or one of length zero.
 */
package unnamed;

public final class CharSequenceUtils {
  public static boolean isNullOrEmpty(CharSequence charSequence) {
    return charSequence == null || charSequence.length() == 0;
  }
}
