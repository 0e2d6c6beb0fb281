/*
 * Turns an image Uri into a downsampled, upright image file in the app's external pictures folder.
 * rotatedAndSaveBitmap chains the steps. decodeSampledBitmap reads the image twice, first for
 * bounds, then at the power-of-two sample size from calculateInSampleSize. rotateBitmap applies
 * the EXIF orientation from getExifFromContentUri or getExifFromFile, and saveBitmapToFile
 * compresses into a new file named by createImageFile. rotateBitmap recycles its input when it
 * builds a new bitmap and saveBitmapToFile recycles it after writing, so callers should keep only
 * the returned objects.
 */
package com.evmetor.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@Instrumented
public class ExifUtils {

    public static final String TAG = "ExifUtils";

    public static Bitmap decodeSampledBitmap(Context context, Uri fileUri) throws IOException {
        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(fileUri);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight without allocating pixels; it
            // consumes the stream, which is why it is closed and reopened for the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactoryInstrumentation.decodeStream(stream, null, options);

            if (stream != null) {
                stream.close();
            }
            stream = context.getContentResolver().openInputStream(fileUri);


            options.inSampleSize = calculateInSampleSize(options, 256, 256);
            options.inJustDecodeBounds = false;

            return BitmapFactoryInstrumentation.decodeStream(stream, null, options);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    public static Bitmap rotateBitmap(int orientation, Bitmap bitmap) {
        if (orientation == ExifInterface.ORIENTATION_NORMAL) {
            return bitmap;
        } else {
            Matrix matrix = new Matrix();

            // Mirrored orientations combine a rotation with postScale(-1, 1), a horizontal flip
            // applied after rotating; unknown values return the bitmap unchanged.
            switch (orientation) {
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(-90);
                    break;
                default:
                    return bitmap;
            }
            try {
                // On OutOfMemoryError the source is returned unrotated and not recycled.
                Bitmap tempBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap.recycle();
                return tempBitmap;
            } catch (OutOfMemoryError err) {
                Log.e(TAG, "Could not decode bitmap", err);
                err.printStackTrace();
            }
        }
        return bitmap;
    }

    public static File saveBitmapToFile(Context context, Bitmap bitmap) throws IOException {
        FileOutputStream fileOutputStream = null;
        try {
            File outUri = createImageFile(context);
            fileOutputStream = new FileOutputStream(outUri);
            final Bitmap.CompressFormat format;
            // The format follows the file's extension; names from createImageFile end in .jpg, so
            // JPEG is the expected case.
            switch (MimeTypeMap.getFileExtensionFromUrl(outUri.getPath()).toLowerCase()) {
                case "png":
                    format = Bitmap.CompressFormat.PNG;
                    break;
                case "jpg":
                case "jpeg":
                    format = Bitmap.CompressFormat.JPEG;
                    break;
                case "webp":
                    format = Bitmap.CompressFormat.WEBP;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid image format:" + outUri.getPath());
            }

            // Quality 85 affects JPEG and WEBP; PNG is lossless and ignores it.
            bitmap.compress(format, 85, fileOutputStream);
            fileOutputStream.flush();
            bitmap.recycle();
            return outUri;
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
    }

    public static File createImageFile(Context context) {
        String prefix = "profile_" + System.currentTimeMillis() + "_";
        File outDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return new File(outDir, prefix + ".jpg");
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // Example: 1000 wide by 800 high gives halves 500 and 400; at sample 1 both are at least
        // 256, so it doubles to 2, then 400/2 = 200 is below 256 and the loop stops, decoding at
        // 500 by 400.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    @Nullable
    public static ExifInterface getExifFromContentUri(Context context, Uri fileUri) {
        // A Uri whose scheme is not content, or that has no colon, returns null without a query.
        if (!fileUri.toString().split(":")[0].equals("content")) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(fileUri, new String[]{"_data"}, null, null, null);
            // An empty cursor already reports isAfterLast, so no rows gives null instead of a
            // failed read.
            if (cursor == null || cursor.isAfterLast()) {
                return null;
            }

            cursor.moveToFirst();
            int dataIdx = cursor.getColumnIndex("_data");
            String photpath = cursor.getString(dataIdx);
            return new ExifInterface(photpath);
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Nullable
    public static ExifInterface getExifFromFile(File file){
        try {
            return new ExifInterface(file.getAbsolutePath());
        } catch (Exception e) {
            return null;
        }
    }

    public static File rotatedAndSaveBitmap(Context context, Uri fileUri, ExifInterface exif) throws Exception {
        Bitmap bitmap = ExifUtils.decodeSampledBitmap(context, fileUri);
        // Without EXIF data or an orientation tag, ORIENTATION_NORMAL is used and the bitmap is
        // saved unrotated.
        int orientation = exif != null ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) : ExifInterface.ORIENTATION_NORMAL;
        Bitmap rotatedBitmap = ExifUtils.rotateBitmap(orientation, bitmap);
        return saveBitmapToFile(context, rotatedBitmap);
    }
}
