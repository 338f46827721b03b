package com.galrodor.android.geomap.render;

import android.graphics.Bitmap;

import com.galrodor.map.geomap.render.Raster;
import com.galrodor.map.geomap.util.Disposable;

/**
 * Ein Bild aus einer Android-Bitmap, das RenderEngineCanvas2D zeichnet.
 */
public class BitmapImageSource implements Raster {
	protected Bitmap bitmap;

	public BitmapImageSource(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	/** Eine auf die gegebene Größe skalierte Kopie */
	public Raster subImage(int x, int y) {
		return new BitmapImageSource(Bitmap.createScaledBitmap(bitmap, x, y, true));
	}

	/** Die Bitmap ist schon geladen, es gibt nichts zu melden. */
	public void draw(Disposable env) {}

	public boolean isValid() {
		return true;
	}

	public void flush() {}
}
