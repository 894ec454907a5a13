/*
 * Prepares images for upload: resize center-crops a bitmap to the target aspect ratio and scales
 * it to the target size, and toByteArrayBody encodes a bitmap as a JPEG multipart body.
 */
package info.zenlalor.kingandbombs;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

import org.apache.http.entity.mime.content.ByteArrayBody;

/**
 * Picture Util.
 */
public class PictureUtil {

    /** Quality for JPEG. */
    private static final int QUALITY = 100;

    /**
     * Resize.
     *
     * @param picture
     *            Original picture
     * @param targetWidth
     *            Target width
     * @param targetHeight
     *            Target height
     * @return Resized picture
     */
    public static Bitmap resize(Bitmap picture, int targetWidth,
            int targetHeight) {
        Bitmap resizedPicture = null;
        // A null picture or a negative target gives null.
        if (picture != null && targetWidth >= 0 && targetHeight >= 0) {
            int originalWidth = picture.getWidth();
            int originalHeight = picture.getHeight();
            float widthRatio = (float) targetWidth / originalWidth;
            float heightRatio = (float) targetHeight / originalHeight;
            // The larger ratio makes both scaled sides reach the target, and the crop is the
            // centered region that scales to exactly that size. For 400x200 to 100x100 the ratios
            // are 0.25 and 0.5, giving a 200x200 crop at x=100, y=0 scaled by 0.5.
            float largerRatio = Math.max(widthRatio, heightRatio);
            int cropWidth = Math.round(targetWidth / largerRatio);
            int cropHeight = Math.round(targetHeight / largerRatio);

            Matrix matrix = new Matrix();
            matrix.postScale(largerRatio, largerRatio);

            resizedPicture = Bitmap.createBitmap(picture, (originalWidth - cropWidth) / 2, (originalHeight - cropHeight) / 2, cropWidth, cropHeight, matrix, true);
        }
        return resizedPicture;
    }

    /**
     * Convert to ByteArrayBody as JPEG.
     *
     * @param picture
     *            Picture
     * @return JPEG body named by current time, or null
     */
    public static ByteArrayBody toByteArrayBody(Bitmap picture) {
        ByteArrayBody body = null;
        if (picture != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, QUALITY, bos);
            byte[] data = bos.toByteArray();
            // The file name is the current time in milliseconds plus .jpg; a null picture gives a
            // null body.
            body = new ByteArrayBody(data, System.currentTimeMillis() + ".jpg");
        }
        return body;
    }
}
