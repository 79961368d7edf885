/*
 * Converts bitmaps for the talk screens: scaling to the app's thumbnail or maximum sizes, decoding
 * files upright by their EXIF orientation, cropping to circles, desaturating, drawing letter
 * avatars, rotating and resizing, and encoding as Base64 JPEG. loadScaledFile chains
 * loadRotatedBitmap, which uses getExifRotation and rotateBitmap, into scaleBitmap, and
 * scaleBitmap falls back to copyBitmap when no resize is needed. The other methods stand alone,
 * and none of them draws into its source bitmap.
 */
package com.jalnono.android.app.jin.talk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.util.Base64;

import com.jalnono.android.app.jin.talk.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers for avatars, profile images, thumbnails and video frames.
 */
public class ImageUtils {

    /** large: at most AppConstants.maxWidth wide; otherwise AppConstants.thumbHeight high. */
    public static Bitmap scaleBitmap(Bitmap source, boolean large) {
        // The arithmetic is integer. A thumbnail keeps the aspect ratio, so a 400x300 source with
        // a thumbHeight of 150 becomes 200x150, and Math.max keeps a very tall image at least 1
        // pixel wide. Large images are only shrunk, never enlarged.
        int width = source.getWidth();
        int height = source.getHeight();
        if (!large) {
            width = Math.max(1, width * AppConstants.thumbHeight / height);
            height = AppConstants.thumbHeight;
        } else if (width > AppConstants.maxWidth) {
            height = Math.max(1, height * AppConstants.maxWidth / width);
            width = AppConstants.maxWidth;
        }
        // When no size change is needed, the caller still gets a new mutable bitmap rather than
        // the source itself.
        if (width == source.getWidth() && height == source.getHeight()) {
            return copyBitmap(source);
        }
        return Bitmap.createScaledBitmap(source, width, height, true);
    }

    /** Decodes a stored image file and scales it as scaleBitmap does; null if it can't be read. */
    public static Bitmap loadScaledFile(String path, boolean large) {
        Bitmap bitmap = loadRotatedBitmap(path);
        return bitmap == null ? null : scaleBitmap(bitmap, large);
    }

    public static String toBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail, and Base64.DEFAULT breaks the encoded text into
        // lines.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    public static Bitmap copyBitmap(Bitmap source) {
        // getConfig can be null for a bitmap whose format has no Config value, but copy needs one,
        // so ARGB_8888 is used in that case.
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        return source.copy(config, true);
    }

    /** A round crop of the centre square. */
    public static Bitmap toCircle(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix offset = new Matrix();
        // Shifts the shader so the centre square sits at the origin; a 300x200 source gives a size
        // of 200 and an offset of -50, 0.
        offset.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(offset);
        paint.setShader(shader);
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    public static Bitmap toGrayscale(Bitmap source) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 maps every pixel to its luminance, and the output is ARGB_8888 whatever the
        // source's config.
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(output).drawBitmap(source, 0, 0, paint);
        return output;
    }

    /** The letter in white, centred on a square of the given colour ("#6699ff"). */
    public static Bitmap makeLetterAvatar(char letter, int width, int height, String colorHex) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // Color.parseColor throws IllegalArgumentException for a string it can't parse.
        canvas.drawColor(Color.parseColor(colorHex));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(height * 0.6f);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the glyphs sit vertically centred.
        float baseline = height / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(String.valueOf(Character.toUpperCase(letter)), width / 2f, baseline, paint);
        return output;
    }

    /** Decodes the file upright, as its EXIF orientation says; null if it can't be read. */
    public static Bitmap loadRotatedBitmap(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        int degrees = getExifRotation(path);
        return degrees == 0 ? bitmap : rotateBitmap(bitmap, degrees);
    }

    /** 0, 90, 180 or 270. */
    public static int getExifRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations map to degrees; flipped, transposed or missing
            // orientations, and an unreadable file, all give 0.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static Bitmap rotateBitmap(Bitmap source, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // createBitmap sizes the result to the rotated bounds, so 90 or 270 degrees swaps width
        // and height, and filtering smooths the resampling.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /** Scales to width x height, then rotates by the given degrees. */
    public static Bitmap resizeBitmap(Bitmap source, int width, int height, int degrees) {
        Matrix matrix = new Matrix();
        // Scaling comes before the rotation, so width and height are the unrotated target: 640x480
        // scaled to 320x240 at 90 degrees gives a 240x320 bitmap.
        matrix.postScale((float) width / source.getWidth(), (float) height / source.getHeight());
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
