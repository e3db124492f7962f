/*
 * Bitmap helpers for density conversion, aspect-aware scaling and blurring. cropBitmap and
 * blurAndCrop both ask sourceRect for the part of the source to read and targetRect for the size
 * of a new ARGB_8888 bitmap, then draw one into the other with bitmap filtering. blurAndCrop first
 * blurs a copy with RenderScript and releases its RenderScript objects before scaling. Each call
 * returns a new bitmap and does not recycle the bitmap it was given.
 */
package ru.meldaria.android.app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.TypedValue;

import org.mivetra.util.TextUtil;

public class ImageUtils {
    private static final String TAG = TextUtil.makeTag(ImageUtils.class);

    private ImageUtils() {
    }

    /**
     * Scales by the display density of the context's resources: at density 2.0, 16 dp gives 32 px.
     */
    public static float dpToPx(Context context, float dp) {

        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Values for the scaleType argument; any other value makes both rectangles fall back to the
     * whole source stretched into the full target size.
     */
    public static final class ScaleType {
        public static final int FILL = 1;
        public static final int FIT = 2;

        protected ScaleType() {
        }

        private static final int[] ALL_TYPES = {FILL, FIT};
    }

    /**
     * The result has the size of targetRect, so with FIT one side can come out smaller than
     * requested.
     */
    public static Bitmap cropBitmap(Bitmap source, int cropWidth, int cropHeight, int scaleType) {

        Rect sourceRect = sourceRect(source.getWidth(), source.getHeight(), cropWidth, cropHeight, scaleType);
        Rect targetRect = targetRect(source.getWidth(), source.getHeight(), cropWidth, cropHeight, scaleType);
        Bitmap cropped = Bitmap.createBitmap(targetRect.width(), targetRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropped);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(false);
        canvas.drawBitmap(source, sourceRect, targetRect, paint);

        return cropped;
    }

    /**
     * Expects a bitmap with four 8-bit channels, such as ARGB_8888, because the blur is created
     * for U8_4 elements.
     */
    public static Bitmap blurAndCrop(Context context, Bitmap original, int cropWidth, int cropHeight, int scaleType) {

        RenderScript renderScript = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(renderScript, original, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        Allocation output = Allocation.createTyped(renderScript, input.getType());
        ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        // Radius is in source pixels and is applied before scaling, so how soft the result looks
        // depends on how much it is shrunk afterwards.
        scriptIntrinsicBlur.setRadius(3.5f);
        scriptIntrinsicBlur.setInput(input);
        scriptIntrinsicBlur.forEach(output);

        // The blur output goes into a mutable ARGB_8888 copy, so the original bitmap keeps its
        // pixels.
        Bitmap blured = original.copy(Bitmap.Config.ARGB_8888, true);
        output.copyTo(blured);

        input.destroy();
        output.destroy();
        scriptIntrinsicBlur.destroy();
        renderScript.finish();
        renderScript.destroy();

        Rect sourceRect = sourceRect(blured.getWidth(), blured.getHeight(), cropWidth, cropHeight, scaleType);
        Rect targetRect = targetRect(blured.getWidth(), blured.getHeight(), cropWidth, cropHeight, scaleType);
        Bitmap cropped = Bitmap.createBitmap(targetRect.width(), targetRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropped);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(false);
        canvas.drawBitmap(blured, sourceRect, targetRect, paint);
        // The intermediate blurred copy belongs to this method and is freed once drawn; only the
        // cropped bitmap is returned.
        blured.recycle();

        return cropped;
    }

    /**
     * FILL cuts a centred window with the target's width-to-height ratio: 1000x500 into 400x400
     * gives ratios 2.0 and 1.0, so realWidth is 500, dx is 250 and the rect is (250,0,750,500).
     * FIT and unknown types read the whole source.
     */
    private static Rect sourceRect(int srcWidth, int srcHeight, int targetWidth, int targetHeight, int type) {

        Rect sourceRect;
        switch (type) {
            case ScaleType.FILL:
                final float screenWDH = (float) targetWidth / targetHeight;
                final float bitmapWDH = (float) srcWidth / srcHeight;
                if (bitmapWDH > screenWDH) { // bitmap is too wide - crop by x
                    int realWidth = (int) (srcHeight * screenWDH);
                    int dx = (srcWidth - realWidth) / 2;
                    sourceRect = new Rect(dx, 0, realWidth + dx, srcHeight);
                } else { // bitmap is too tall - crop by y
                    // Example: 300x600 into 400x200 gives a screen ratio of 2.0, realHeight 150
                    // and dy 225, so rows 225 to 375 are kept.
                    int realHeight = (int) (srcWidth / screenWDH);
                    int dy = (srcHeight - realHeight) / 2;
                    sourceRect = new Rect(0, dy, srcWidth, realHeight + dy);
                }
                break;
            case ScaleType.FIT:
                sourceRect = new Rect(0, 0, srcWidth, srcHeight);
                break;
            default:
                sourceRect = new Rect(0, 0, srcWidth, srcHeight);
                break;
        }

        return sourceRect;
    }

    /**
     * FIT keeps the source ratio inside the target box: 1000x500 into 400x400 has ratio 2.0, so
     * the box becomes 400x200, while a 500x1000 source gives 200x400. FILL and unknown types use
     * the full target size.
     */
    private static Rect targetRect(int srcWidth, int srcHeight, int targetWidth, int targetHeight, int type) {

        Rect targetRect;
        switch (type) {
            case ScaleType.FIT:
                final float bitmapWDH = (float) srcWidth / srcHeight;
                if (bitmapWDH > (float) targetWidth / targetHeight) {
                    // bitmap is too wide - height decreased
                    targetRect = new Rect(0, 0, targetWidth, (int) (targetWidth / bitmapWDH));
                } else {
                    // bitmap is too tall - width decreased
                    targetRect = new Rect(0, 0, (int) (bitmapWDH * targetHeight), targetHeight);
                }
                break;
            case ScaleType.FILL:
                targetRect = new Rect(0, 0, targetWidth, targetHeight);
                break;
            default:
                targetRect = new Rect(0, 0, targetWidth, targetHeight);
        }

        return targetRect;
    }

}
