/*
 * Process-wide singleton that builds drawables and bitmaps from app resources and caches them: a
 * panel background shape, a looping "no connection" animation with three cycling dots, a "no
 * video" bitmap with text drawn on it, and selected/deselected state drawables. The caches are
 * WeakHashMaps, so the collector may drop an entry once its key is unreferenced, and the next call
 * then builds a fresh object. The no-connection animation is built under a fair lock and the text
 * bitmaps under double-checked locking on this, while state and bitmap drawables are built without
 * a lock.
 */
package ru.meldaria.android.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.renderscript.Allocation;
import android.renderscript.Allocation.MipmapControl;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.StateSet;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import mobi.melmevia.bm.R;

import org.mivetra.Clog;

import ru.meldaria.android.app.image.ImageUtils;
import ru.meldaria.android.util.FormatUtils;

public class DrawableCache {
	private static final String TAG = FormatUtils.logTag(DrawableCache.class);
	/**
	 * Created eagerly; the private constructor keeps other instances from being made.
	 */
	private static final DrawableCache INSTANCE = new DrawableCache();
	/**
	 * Fair lock guarding only the no-connection branch of getNoConnectionDrawable, so concurrent
	 * callers build that animation once per id, in arrival order.
	 */
	private final ReentrantLock lock = new ReentrantLock(true);

	/**
	 * Finished drawables keyed by resource id, shared by getNoConnectionDrawable, getStateDrawable
	 * and getBitmapDrawable, so an id used by one of them returns that drawable from the others
	 * too.
	 */
	private Map<Integer, Drawable> drawableCache = new WeakHashMap<Integer, Drawable>(
			4);
	/**
	 * Scaled and blurred bitmaps from getScaledBitmap, keyed by resource id; one cached bitmap can
	 * back several drawables.
	 */
	private Map<Integer, Bitmap> bitmapCache = new WeakHashMap<Integer, Bitmap>(
			8);
	/**
	 * Text bitmaps keyed by CacheKey, wrapped as a synchronized map because getNoVideoBitmap reads
	 * it outside its lock.
	 */
	private Map<CacheKey, Bitmap> textCache = Collections.synchronizedMap(new WeakHashMap<CacheKey, Bitmap>());
	/**
	 * Key for textCache: kind is fixed to the no_video resource id, so only the text id tells keys
	 * apart, and equals/hashCode let separately created keys with the same text id match.
	 */
	private final class CacheKey {
		private final int kind;
		private final int key;
		private CacheKey(int key) {
			kind = R.drawable.no_video;
			this.key = key;
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			CacheKey cacheKey = (CacheKey) o;
			if (kind != cacheKey.kind) {
				return false;
			}
			return key == cacheKey.key;
		}
		@Override
		public int hashCode() {
			// Overflow for large resource ids simply wraps, which still keeps the hash consistent
			// with equals.
			return kind * 31 + key;
		}
	}
	
	private DrawableCache() {
	}

	public static DrawableCache getInstance() {
		return INSTANCE;
	}

	/**
	 * Builds a new, uncached ShapeDrawable whose path is a panel with a 10 dp rounded top-left
	 * corner plus a curved foot on its left, filled with the video panel background color.
	 */
	public final Drawable createPanelBackground(Context context) {
		final float radius = ImageUtils.dpToPx(context, 10);
		Shape shape = new Shape() {
			Path path = new Path();
			protected final void onResize(float width, float height) {
				// Curved foot left of the panel, then the panel with a rounded top-left corner
				path.reset();
				path.moveTo(0, height);
				// With a radius of 30 px and a height of 200 the curve goes from (0,200) to
				// (30,170) with control point (30,200), then the path returns along the bottom
				// edge.
				path.quadTo(radius, height, radius, height - radius);
				path.lineTo(radius, height);
				path.lineTo(0, height);
				RectF rect = new RectF(radius, 0, width, height);
				// Radii are x/y pairs per corner, clockwise from the top-left, so only the
				// top-left corner is rounded.
				float[] radii = new float[] { radius, radius, /* Top left radius in px */
				0, 0, /* Top right radius in px */
				0, 0, /* Bottom right radius in px */
				0, 0 /* Bottom left radius in px */
				};
				path.addRoundRect(rect, radii, Path.Direction.CW);
				path.close();
			}
			@Override
			public void draw(Canvas canvas, Paint paint) {
				canvas.drawPath(path, paint);
			}
		};
		ShapeDrawable panelDrawable = new ShapeDrawable(shape);
		int color = context.getResources().getColor(R.color.video_panel_background);
		panelDrawable.getPaint().setColor(color);
		return panelDrawable;
	}

	/**
	 * Returns null when context is null. For the two no-connection ids it builds or reuses a
	 * looping four-frame animation, and any other id is loaded straight from resources without
	 * caching.
	 */
	public final Drawable getNoConnectionDrawable(
			Context context, ImageView holder, int id) {
		if (context == null) {
			Clog.w(TAG, "can-not-get-drawable[context is null]");
			return null;
		}
		Drawable drawable;
		Resources rs = context.getResources();
		switch (id) {
		case R.drawable.no_connection_0:
		case R.drawable.no_wifi:
			// Locking before the cache check stops two threads from both missing and building the
			// animation; the finally releases the lock on both the cache-hit break and the build
			// path.
			lock.lock();
			try {
				if (drawableCache.get(id) != null) {
					drawable = drawableCache.get(id);
					break;
				}
				Bitmap bm = BitmapFactory.decodeResource(rs,
						R.drawable.off_baby2);
				DisplayMetrics dm = rs.getDisplayMetrics();
				// Falls back to the screen width while the holder has no width yet (0).
				int width = holder.getWidth() > 0 ? holder.getWidth() : dm.widthPixels;
				// Keeps the image's aspect ratio: a 400x300 source fitted to width 1080 gives
				// floor(1080/400*300) = 810.
				int height = (int) FloatMath.floor((float)width / (float)bm.getWidth() * (float)bm.getHeight());
				Bitmap scaledBitmap = ImageUtils.cropBitmap(bm, width, height, ImageUtils.ScaleType.FIT);
				// The decoded source is recycled once the scaled copy exists; scaledBitmap is
				// recycled after all frames because each drawDots call draws on its own copy.
				bm.recycle();
				AnimationDrawable animation = new AnimationDrawable();
				drawable = animation;
				// The caption depends on the requested id, which is why each id gets its own
				// cached animation.
				String text = id == R.drawable.no_connection_0 
								? rs.getString(R.string.parents_block_$baby_view_no_connection$)
								: rs.getString(R.string.parents_block_$baby_view_no_wifi$);
				Bitmap firstDotBitmap = drawDots(context, scaledBitmap, 0, text);
				Drawable first = new BitmapDrawable(rs, firstDotBitmap);
				// Each frame lasts one second: frame 0 draws all dots gray, and frames 1 to 3
				// highlight the first, second and third dot in turn.
				animation.addFrame(first, (int) TimeUnit.SECONDS.toMillis(1));

				Bitmap secondDotBitmap = drawDots(context, scaledBitmap, 1, text);
				Drawable second = new BitmapDrawable(rs, secondDotBitmap);
				animation.addFrame(second, (int) TimeUnit.SECONDS.toMillis(1));

				Bitmap thirdDotBitmap = drawDots(context, scaledBitmap, 2, text);
				Drawable third = new BitmapDrawable(rs, thirdDotBitmap);
				animation.addFrame(third, (int) TimeUnit.SECONDS.toMillis(1));

				Bitmap fourthDotBitmap = drawDots(context, scaledBitmap, 3, text);
				Drawable fourth = new BitmapDrawable(rs, fourthDotBitmap);
				animation.addFrame(fourth, (int) TimeUnit.SECONDS.toMillis(1));
				// Not one-shot, so the four frames loop until the animation is stopped.
				animation.setOneShot(false);
				scaledBitmap.recycle();
				drawableCache.put(id, drawable);
				break;
			} finally {
				lock.unlock();
			}
		// Reached only for other ids, since both the cached and the built paths break out of the
		// switch.
		default:
			drawable = rs.getDrawable(id);
		}
		return drawable;
	}
	/**
	 * Draws centered bold gray text on a mutable ARGB_8888 copy of the source, then three dots
	 * below it. The dot whose 1-based position equals dotOrdinal is light gray, so ordinal 0
	 * leaves all dots gray, and the source bitmap is left unchanged.
	 */
	private static Bitmap drawDots(Context context, Bitmap sourceBitmap, 
			int dotOrdinal, String text) {
		Bitmap bitmap = sourceBitmap.copy(Config.ARGB_8888, true);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setFilterBitmap(true);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		float textSize = ImageUtils.dpToPx(context, 33);
		paint.setTextSize(textSize);
		Canvas canvas = new Canvas(bitmap);
		// Integer division happens before widening, so an odd width of 1081 gives x = 540.
		float x = bitmap.getWidth() / 2;
		float y = bitmap.getHeight() / 2;
		canvas.drawText(text, x, y, paint);
		Rect textRect = new Rect();
		paint.getTextBounds(text, 0, text.length(), textRect);
		float bottomPadding = ImageUtils.dpToPx(context, 2);
		textSize = ImageUtils.dpToPx(context, 52);
		paint.setTextSize(textSize);
		String dot = ".";
		String dots = dot + dot + dot;
		Rect dotRect = new Rect();
		paint.getTextBounds(dots, 0, dots.length(), dotRect);
		// dx is a third of the three-dot width, about one dot's advance; shifting x left by dx
		// puts the middle dot at the center.
		float dx = dotRect.width() / 3;
		x = bitmap.getWidth() / 2;
		// The dots sit below the caption baseline by the caption's height plus 2 dp of padding.
		y = bitmap.getHeight() / 2 + textRect.height() + bottomPadding;
		x -= dx;
		if (dotOrdinal == 1) {
			paint.setColor(Color.LTGRAY);
		} else {
			paint.setColor(Color.GRAY);
		}
		canvas.drawText(dot, x, y, paint);
		if (dotOrdinal == 2) {
			paint.setColor(Color.LTGRAY);
		} else {
			paint.setColor(Color.GRAY);
		}
		canvas.drawText(dot, x + dx, y, paint);
		if (dotOrdinal == 3) {
			paint.setColor(Color.LTGRAY);
		} else {
			paint.setColor(Color.GRAY);
		}
		canvas.drawText(dot, x + 2 * dx, y, paint);
		return bitmap;
	}

	/**
	 * Returns the no_video image with the given string resource drawn on it, cached per text id.
	 * The first read skips the lock on hits, and the second read under the lock stops two threads
	 * from both building the bitmap.
	 */
	public final Bitmap getNoVideoBitmap(Context context, int textId) {
		Bitmap bitmap = textCache.get(new CacheKey(textId));
		if (bitmap == null) {
			synchronized (this) {
				bitmap = textCache.get(new CacheKey(textId));
				if (bitmap == null) {
					Resources rs = context.getResources();
					DisplayMetrics dm = rs.getDisplayMetrics();
					BitmapFactory.Options options = new BitmapFactory.Options();
					// On screens narrower than 640 px the resource is decoded without density
					// scaling and later blurred with radius 1.5 through RenderScript.
					if (dm.widthPixels < 640) {
						options.inScaled = false;
					}
					Bitmap src = BitmapFactory.decodeResource(
							rs, R.drawable.no_video, options);
					// A mutable ARGB_8888 copy is needed both as the Canvas target and for the
					// blur copy-back, which lets the decoded source be recycled.
					bitmap = src.copy(Config.ARGB_8888, true);
					src.recycle();
					if (dm.widthPixels < 640) {
						RenderScript rsr = RenderScript.create(context);
						Allocation input = Allocation.createFromBitmap(rsr, bitmap, 
								MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
						// The blur writes into a separate allocation of the same type and is then
						// copied back into the bitmap; every RenderScript object is destroyed
						// afterwards.
						Allocation output = Allocation.createTyped(rsr, input.getType());
						ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rsr, Element.U8_4(rsr));
						script.setRadius(1.5f);
						script.setInput(input);
						script.forEach(output);
						output.copyTo(bitmap);
						input.destroy();
						output.destroy();
						script.destroy();
						rsr.finish();
						rsr.destroy();
					}
					// Two dots are appended to the resource text.
					String text = rs.getString(textId) + "..";
					Paint paint = new Paint();
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(Color.GRAY);
					paint.setAntiAlias(true);
					paint.setTextAlign(Paint.Align.CENTER);
					paint.setMaskFilter(new BlurMaskFilter(1f, Blur.NORMAL));
					paint.setFilterBitmap(true);
					paint.setTypeface(Typeface.DEFAULT_BOLD);
					float textSize = ImageUtils.dpToPx(context, 33);
					paint.setTextSize(textSize);
					Canvas canvas = new Canvas(bitmap);
					Rect textRect = new Rect();
					paint.getTextBounds(text, 0, text.length(), textRect);
					int x = bitmap.getWidth() / 2;
					// drawText takes a baseline, so adding half the text height centers the text
					// vertically on the bitmap's midpoint.
					int y = bitmap.getHeight() / 2 + textRect.height() / 2;
					canvas.drawText(text, x, y, paint);
					textCache.put(new CacheKey(textId), bitmap);
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * Decodes the resource, scales it to heightDp while keeping the aspect ratio, and blurs and
	 * crops it through ImageUtils; the result is cached by resource id and the decoded source is
	 * recycled.
	 */
	private Bitmap getScaledBitmap(Context context, int resourceId, float heightDp) {
		Bitmap bitmap = bitmapCache.get(resourceId);
		if (bitmap == null) {
			Bitmap source = BitmapFactory.decodeResource(context.getResources(), resourceId);
			int height = (int) FloatMath.floor(ImageUtils.dpToPx(context, heightDp));
			// A 100x200 source at a height of 276 px gives a width of floor(276/200*100) = 138.
			int width = (int) FloatMath.floor(((float) height / (float) source.getHeight()) * (float) source.getWidth());
			bitmap = ImageUtils.blurAndCrop(context, source, width,
					height, ImageUtils.ScaleType.FIT);
			source.recycle();
			bitmapCache.put(resourceId, bitmap);
		}
		return bitmap;
	}

	/**
	 * Builds a StateListDrawable that shows the selected bitmap while the view is selected and the
	 * deselected one otherwise, cached under id. The state_selected entry must come before
	 * WILD_CARD because StateListDrawable uses the first matching state.
	 */
	public final Drawable getStateDrawable(Context context, int id,
			int resSelected, int resDeselected, float heightDp) {
		Drawable drawable = drawableCache.get(id);
		if (drawable == null) {
			Resources rs = context.getResources();

			Bitmap selected = getScaledBitmap(context, resSelected, heightDp);
			Bitmap deselected = getScaledBitmap(context, resDeselected, heightDp);

			StateListDrawable s = new StateListDrawable();
			drawable = s;
			s.addState(new int[] { android.R.attr.state_selected },
					new BitmapDrawable(rs, selected));
			s.addState(StateSet.WILD_CARD, new BitmapDrawable(rs, deselected));
			drawableCache.put(id, drawable);
		}
		return drawable;
	}

	/**
	 * Single-image counterpart of getStateDrawable with a fixed height of 92 dp; id is both the
	 * cache key and the resource that gets decoded.
	 */
	public final Drawable getBitmapDrawable(Context context, int id) {
		Drawable drawable = drawableCache.get(id);
		if (drawable == null) {
			Bitmap bitmap = getScaledBitmap(context, id, 92);
			drawable = new BitmapDrawable(context.getResources(), bitmap);
			drawableCache.put(id, drawable);
		}
		return drawable;
	}

}
