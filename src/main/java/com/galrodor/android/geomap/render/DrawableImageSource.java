package com.galrodor.android.geomap.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Ein Bild aus einem Android-Drawable in seiner eigenen Größe; es wird einmal in eine Bitmap
 * gezeichnet.
 */
public class DrawableImageSource extends BitmapImageSource {
	public DrawableImageSource(Drawable drawable) {
		super(Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888));
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		drawable.draw(new Canvas(bitmap));
	}
}
