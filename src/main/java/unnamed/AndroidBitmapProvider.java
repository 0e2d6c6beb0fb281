package unnamed;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

/**
 * Allocates a new bitmap or array on every request, without any pooling.
 */
public final class AndroidBitmapProvider implements BitmapDecoder.BitmapProvider {

  @NonNull
  @Override
  public Bitmap obtainBitmap(int width, int height, Bitmap.Config bitmapConfig) {
    // Every call allocates afresh. Nothing is pooled or reused, so each request costs a new
    // allocation.
    return Bitmap.createBitmap(width, height, bitmapConfig);
  }

  @Override
  public int[] obtainIntArray(int size) {
    return new int[size];
  }

  @Override
  public byte[] obtainByteArray(int size) {
    return new byte[size];

  }
}
