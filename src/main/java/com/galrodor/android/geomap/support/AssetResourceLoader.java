package com.galrodor.android.geomap.support;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galrodor.android.geomap.render.BitmapImageSource;
import com.galrodor.map.geomap.render.Raster;
import com.galrodor.map.geomap.util.resource.ResourceProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Liefert Ressourcen aus einem Verzeichnis unter "assets": Konfigurationen, Themes und Bilder.
 */
public class AssetResourceLoader implements ResourceProvider {
	/** Die Assets der App; ohne sie werden sie über den Class-Loader gelesen */
	protected AssetManager assets;

	/** Verzeichnis innerhalb von "assets" */
	protected String basePath;

	/** Dritter Parameter des Konstruktors; die Aufrufer geben immer true, eine Bedeutung ist nicht bekannt */
	protected boolean option;

	public AssetResourceLoader(AssetManager assets, String basePath, boolean option) {
		this.assets = assets;
		this.basePath = basePath;
		this.option = option;
	}

	/**
	 * Öffnet einen Namen unter basePath in den Assets, oder eine URL (Bild-Tooltips).
	 * 
	 * @return der Stream oder null, wenn es die Ressource nicht gibt
	 */
	public InputStream openStream(String resourceName) {
		try {
			if (resourceName.indexOf("://") > 0) return new URL(resourceName).openStream();
			String path = basePath + "/" + resourceName;
			if (assets != null) return assets.open(path);
			// Without an AssetManager the assets are read from the APK, where the app's class
			// loader finds them under "assets/".
			return AssetResourceLoader.class.getClassLoader().getResourceAsStream("assets/" + path);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Assets sind keine Dateien; nur vorhandene absolute Pfade werden gefunden.
	 */
	public File locateFile(String filename) {
		File file = new File(filename);
		return (file.isAbsolute() && file.exists()) ? file : null;
	}

	/**
	 * Lädt ein Bild wie openStream.
	 * 
	 * @return das Bild oder null, wenn es keins gibt
	 */
	public Raster getResource(String src) {
		InputStream in = openStream(src);
		if (in == null) return null;
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		try {
			in.close();
		} catch (IOException e) {
		}
		return (bitmap != null) ? new BitmapImageSource(bitmap) : null;
	}
}
