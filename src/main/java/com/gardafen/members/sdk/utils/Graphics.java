/*
 * Decodes images from content URIs or file paths, reads their EXIF orientation, and turns them
 * into square, rotated thumbnails for ImageViews. It also rescales bitmaps, builds alpha masks and
 * wraps OpenGL ES 2.0 calls for shaders, programs and textures. The decode and EXIF helpers return
 * null on failure rather than throwing. setImageWithOrientation takes a decoded bitmap plus its
 * ExifInterface and recycles that bitmap, so callers must not use it afterwards. The GL helpers
 * must run on a thread that has a current GL context.
 */
package com.gardafen.members.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Pair;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class Graphics {

    /**
     * ImageDecoder exists only from API 28. An IOException is swallowed and the method returns
     * null.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    static Bitmap getBitmapFromUri(@NonNull Context context, @NonNull Uri uri){
        ImageDecoder.Source src = ImageDecoder.createSource(context.getContentResolver(), uri);

        Bitmap thumbNail = null;
        try{
            thumbNail = ImageDecoder.decodeBitmap(src);
        }catch (IOException e){
        }

        return thumbNail;
    }

    /**
     * Any exception, such as an unknown URI or an unreadable stream, leaves the result null.
     */
    static ExifInterface getExifInterfaceForUri(@NonNull Context context, @NonNull Uri uri){
        ExifInterface exifInterface = null;
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            exifInterface = new ExifInterface(in);
        } catch (Exception ignored) {
        }

        return exifInterface;
    }

    /**
     * Same null-on-failure contract as the URI variant, but reading from a file path.
     */
    static ExifInterface getExifInterfaceForFilePath(@NonNull String filePath){
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(filePath);
        } catch (Exception ignored) {
        }

        return exifInterface;
    }

    /**
     * Decodes in two passes. The first pass fills only the dimensions into options, and the second
     * decodes with the power-of-two sample size that calculateInSampleSize derives from them.
     */
    static Bitmap getBitmapFromFilePath(@NonNull Context context, String filePath){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options, 3000, 3000);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Scales a landscape source to height dim while keeping its aspect ratio, then cuts out the
     * centred dim x dim square and rotates it in the same createBitmap call. Example: 4000x3000
     * with dim 300 gives ratio 0.1, a 400x300 scaled bitmap, and a crop starting at x=50. Returns
     * the square first and the intermediate scaled bitmap second, so the caller can recycle the
     * latter.
     */
    private static Pair<Bitmap, Bitmap> setHorizontalBitmap(int dim, Bitmap originalBitmap, Matrix matrix){

        float ratioY = dim / (float) originalBitmap.getHeight();
        Bitmap originalResizeBitmap =
                Bitmap.createScaledBitmap(originalBitmap,
                        Math.round(originalBitmap.getWidth() * ratioY), dim, true);
        Bitmap rotatedCroppedBitmap =
                Bitmap.createBitmap(originalResizeBitmap,
                        Math.round((originalResizeBitmap.getWidth() - dim)/2.0f), 0,
                        dim, dim,  matrix, true);

        // The cropped bitmap is recycled only when its config differs from ARGB_8888. Otherwise it
        // is left for garbage collection.
        Bitmap bitmap = rotatedCroppedBitmap.copy(Bitmap.Config.ARGB_8888, false);
        if (bitmap.getConfig() != rotatedCroppedBitmap.getConfig()) {
            rotatedCroppedBitmap.recycle();
        }

        return new Pair<>(bitmap, originalResizeBitmap);
    }

    /**
     * Mirror of the horizontal case: the source is scaled to width dim and the square is taken
     * from the vertical middle. Example: 3000x4000 with dim 300 scales to 300x400 and crops from
     * y=50.
     */
    private static Pair<Bitmap, Bitmap> setVerticalBitmap(int dim, Bitmap originalBitmap, Matrix matrix){

        float ratioX = dim / (float) originalBitmap.getWidth();
        Bitmap originalResizeBitmap =
                Bitmap.createScaledBitmap(originalBitmap,
                        dim, Math.round(originalBitmap.getHeight() * ratioX), true);
        Bitmap rotatedCroppedBitmap =
                Bitmap.createBitmap(originalResizeBitmap, 0,
                        Math.round((originalResizeBitmap.getHeight() - dim)/2.0f),
                        dim, dim,  matrix, true);

        Bitmap bitmap = rotatedCroppedBitmap.copy(Bitmap.Config.ARGB_8888, false);
        if (bitmap.getConfig() != rotatedCroppedBitmap.getConfig()) {
            rotatedCroppedBitmap.recycle();
        }

        return new Pair<>(bitmap, originalResizeBitmap);
    }

    /**
     * Reads the EXIF orientation (normal when the tag is absent) to choose the rotation. The crop
     * helper is chosen by the stored bitmap's own shape: height/width below 1 uses the horizontal
     * helper, otherwise the vertical one. Returns true only when a bitmap was set. Any exception,
     * including a null exifInterface, is logged and gives false.
     */
    static boolean setImageWithOrientation(int dim,
                                           Bitmap originalBitmap,
                                           ExifInterface exifInterface,
                                           ImageView imageView) {
        try {
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
            );

            // Only 90, 180 and 270 degree orientations produce a rotation. Any other tag value
            // draws unrotated.
            boolean isPortrait = orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
                    orientation == ExifInterface.ORIENTATION_ROTATE_270;

            Pair<Bitmap, Bitmap> bitmapPair;
            Matrix matrix = new Matrix();

            if (isPortrait) {
                float ratioPortrait = (float)originalBitmap.getHeight()/(float)originalBitmap.getWidth();
                // The crop is always a centred square taken before the matrix is applied, so the
                // shape test uses stored dimensions, not displayed ones.
                if (ratioPortrait < 1.0f) {
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        matrix.setRotate(90f);
                    } else {
                        matrix.setRotate(270f);
                    }
                    bitmapPair =
                        setHorizontalBitmap(dim, originalBitmap, matrix);
                } else {
                    bitmapPair =
                        setVerticalBitmap(dim, originalBitmap, matrix);
                }

            } else {
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.setRotate(180f);
                }

                float ratioPortrait = (float)originalBitmap.getHeight()/(float)originalBitmap.getWidth();
                if (ratioPortrait < 1.0f) {
                    bitmapPair =
                        setHorizontalBitmap(dim, originalBitmap, matrix);
                } else {
                    bitmapPair =
                        setVerticalBitmap(dim, originalBitmap, matrix);
                }
            }

            // Both the intermediate scaled bitmap and the caller's original are recycled here, so
            // only bitmapPair.first remains usable.
            bitmapPair.second.recycle();
            originalBitmap.recycle();

            if (bitmapPair.first != null) {
                imageView.setImageBitmap(bitmapPair.first);
                return true;
            }
            return false;

        } catch (Exception e) {
            Logger.TDLogE(Graphics.class, "error setting bitmap: " + e.getMessage());
        }

        return false;
    }

    /**
     * Doubles inSampleSize while both half-dimensions divided by it still exceed the request.
     * Example: 12000x9000 against 3000x3000 gives halves 6000 and 4500, so 1 becomes 2. At 2,
     * 6000/2 is 3000, which is not above 3000, so the result is 2. Images within the request get
     * 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
        final int outHeight = options.outHeight;
        final int outWidth = options.outWidth;

        int inSampleSize = 1;

        if(outHeight > reqHeight || outWidth > reqWidth){
            final int halfHeight = outHeight/2;
            final int halfWidth = outWidth/2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth){
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes the whole image with no bounds pass; that decode also fills outWidth and outHeight.
     * It then scales to the desired width and keeps the aspect ratio. Example: 4000x3000 to 800
     * gives ratio 1.333 and height 600. Returns the decoded bitmap unchanged when the widths
     * already match, and null on any exception.
     */
    public static Bitmap resizeImage(File photoFile,
                                     final int desiredImageWidthPixels) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            Bitmap scaledBitmap =
                    BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);

            final int originalWidth = options.outWidth;
            final int originalHeight = options.outHeight;

            if (originalWidth == desiredImageWidthPixels) {
                return scaledBitmap;
            }

            final float ratio =
                    (float) originalWidth / (float) originalHeight;
            final int desiredImageHeightPixels =
                    Math.round(desiredImageWidthPixels / ratio);
            Bitmap resizedBitmap =
                    Bitmap.createScaledBitmap(
                            scaledBitmap,
                            desiredImageWidthPixels,
                            desiredImageHeightPixels,
                            true);
            scaledBitmap.recycle();
            return resizedBitmap;
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap convertToAlphaMask(Bitmap source, int newWidth, int newHeight) {
        // The mask is newWidth x newHeight. The source is stretched to fill all of it.
        Bitmap result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ALPHA_8);
        // An ALPHA_8 target keeps only the source's alpha values, so the source's colours are
        // dropped from the mask.
        Canvas canvas = new Canvas(result);

        Rect sourceRect = new Rect();
        sourceRect.set(0, 0, source.getWidth(), source.getHeight());
        Rect imageViewRect = new Rect();
        imageViewRect.set(0, 0, newWidth, newHeight);

        canvas.drawBitmap(source, sourceRect, imageViewRect, null);

        return result;
    }

    public static int compileVertexShader(String vertexShader) {
        return compileShader(GLES20.GL_VERTEX_SHADER, vertexShader, true);
    }

    public static int compileFragmentShader(String fragmentShader) {
        return compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader, true);
    }

    /**
     * Compilation failure is only logged, together with the source and the driver's info log. The
     * shader id is returned either way.
     */
    private static int compileShader(int shaderType, String code, boolean isTdDebug) {
        int shaderId = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shaderId, code);
        GLES20.glCompileShader(shaderId);

        int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

        if (compileStatus[0] == GLES20.GL_FALSE) {
            String info = GLES20.glGetShaderInfoLog(shaderId);
            Logger.TDLogE(Graphics.class, "shader compile ERROR:\n" + code + "\n:" + info);
        }

        return shaderId;
    }

    /**
     * Creates the program, attaches both shaders and links them without querying the link status.
     * glCreateProgram yields 0 when it fails.
     */
    public static int linkProgram(int vertexShaderId, int fragmentShaderId) {
        int program = 0;
            {
                program = android.opengl.GLES20.glCreateProgram();
                android.opengl.GLES20.glAttachShader(program, vertexShaderId);
                android.opengl.GLES20.glAttachShader(program, fragmentShaderId);
                android.opengl.GLES20.glLinkProgram(program);
            }
        return program;
    }

    public static int getPOTTextureSize(float size) {
        // Uses the current context's maximum texture size as the cap, so it needs a current GL
        // context.
        return getPOTTextureSize(size, getMaxTextureSize());
    }

    public static int getMaxTextureSize() {
        int[] texSize = new int[1];
        android.opengl.GLES20.glGetIntegerv(android.opengl.GLES20.GL_MAX_TEXTURE_SIZE, texSize, 0);
        return texSize[0];
    }

    // 36197 is GL_TEXTURE_EXTERNAL_OES
    public static int createExtTexture(int textureUnit) {
        // textureUnit is a GL enum such as GL_TEXTURE0, not a plain index. Binding 0 first clears
        // any earlier external texture on that unit before the new handle is bound. The texture
        // then gets nearest filtering and clamp-to-edge wrapping.
        int[] textureHandle = new int[1];
        android.opengl.GLES20.glActiveTexture(textureUnit);
        android.opengl.GLES20.glGenTextures(1, textureHandle, 0);
        android.opengl.GLES20.glBindTexture(36197, 0);
        android.opengl.GLES20.glBindTexture(36197, textureHandle[0]);
        android.opengl.GLES20.glTexParameterf(36197, android.opengl.GLES20.GL_TEXTURE_MIN_FILTER, android.opengl.GLES20.GL_NEAREST);
        android.opengl.GLES20.glTexParameterf(36197, android.opengl.GLES20.GL_TEXTURE_MAG_FILTER, android.opengl.GLES20.GL_NEAREST);
        android.opengl.GLES20.glTexParameteri(36197, android.opengl.GLES20.GL_TEXTURE_WRAP_S, android.opengl.GLES20.GL_CLAMP_TO_EDGE);
        android.opengl.GLES20.glTexParameteri(36197, android.opengl.GLES20.GL_TEXTURE_WRAP_T, android.opengl.GLES20.GL_CLAMP_TO_EDGE);
        return textureHandle[0];
    }

    public static boolean detectGLES20(Context mContext)
    {
        // Returns false when the activity service or the device configuration is unavailable.
        // Otherwise it compares the required GL ES version.
        final ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        if (configurationInfo == null) {
            return false;
        }
        // 0x20000 means OpenGL ES 2.0
        return configurationInfo.reqGlEsVersion >= 131072;
    }

    /**
     * Rounds size up to the next power of two between 256 and 8192, then caps it at
     * maxTextureSize. Example: 1500 gives 2048, and 5000 gives 8192, which drops to 4096 if the
     * maximum is 4096. Sizes at or below 256, including negative ones, give 256. A maximum that
     * isn't a power of two is returned as it is.
     */
    public static int getPOTTextureSize(final float size, int maxTextureSize) {
        int pot = 256;
        if (size > 4096) {
            pot = 8192;
        } else if (size > 2048) {
            pot = 4096;
        } else if (size > 1024) {
            pot = 2048;
        } else if (size > 512) {
            pot = 1024;
        } else if (size > 256) {
            pot = 512;
        } else {
            pot = 256;
        }
        if (pot <= maxTextureSize) {
            return pot;
        } else {
            return maxTextureSize;
        }
    }
}
