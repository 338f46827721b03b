package com.galrodor.android.droyd.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.galrodor.android.droyd.example.SampleData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: a DroydMapComponent shown in a DroydMapView of an activity, as an app shows it,
 * drawn into a Bitmap. Run it with @GraphicsMode(NATIVE) under Robolectric.
 */
public class ShownMap
{
	public final Activity activity;
	public final DroydMapView view;
	public final DroydMapComponent map;
	public Bitmap bitmap;

	/** Shows map (created on the activity when null) in a new view, the activity's content. */
	public ShownMap(DroydMapComponent map)
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new DroydMapView(activity);
		this.map = map != null ? map : new DroydMapComponent(activity);
		this.map.setMapView(view);
		activity.setContentView(view);
	}

	/** The default theme's map of the sample data at the sample position, 8 km across its shorter side. */
	public static ShownMap sample() throws Exception
	{
		ShownMap shown = new ShownMap(null);
		shown.map.setDataDirectory(SampleData.write(new File("target/sample-data")), 0);
		shown.map.setPositionScale(SampleData.LON, SampleData.LAT, 8000);
		shown.draw();
		return shown;
	}

	/**
	 * A theme of a test asset folder around the sample position, width metres across, with the
	 * sample data written to dataDir (none when null), drawn.
	 */
	public static ShownMap theme(String folder, String theme, double width, String dataDir) throws Exception
	{
		DroydMapComponent map = new DroydMapComponent(folder);
		map.setTheme(theme);
		ShownMap shown = new ShownMap(map);
		if (dataDir != null)
			map.setDataDirectory(SampleData.write(new File(dataDir)), 0);
		map.setPositionScale(SampleData.LON, SampleData.LAT, width);
		shown.draw();
		return shown;
	}

	/** Lays out root at w x h, lets pending loads and redraw requests run, and draws it. */
	public static Bitmap screen(View root, int w, int h) throws Exception
	{
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		idle();
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		return bmp;
	}

	/** Lets pending loads and redraw requests run, then draws the view at the size its window gave it. */
	public Bitmap draw() throws Exception
	{
		idle();
		bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Runs the main looper until no feature loader thread is running or about to run (at most 5 s). */
	static void idle() throws Exception
	{
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			if (!loading())
				break;
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper and asks condition (which may draw) until it holds; fails after 10 s. */
	public static void await(String what, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
			assertTrue("waited 10 s for: " + what, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	static boolean loading()
	{
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("FeatureLoaderThread")
				&& (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED))
				return true;
		return false;
	}

	/** Colour of the last drawn frame at the screen position of a map position. */
	public int pixelAt(double lon, double lat)
	{
		Point p = toScreen(map, lon, lat);
		return bitmap.getPixel((int)Math.round(p.x), (int)Math.round(p.y));
	}

	/** Map position of a screen pixel; the conversion must succeed. */
	public static Point toMap(DroydMapComponent map, double x, double y)
	{
		Point p = new Point(x, y);
		assertTrue(map.screenToMap(p));
		return p;
	}

	/** Screen pixel of a map position; the conversion must succeed. */
	public static Point toScreen(DroydMapComponent map, double lon, double lat)
	{
		Point p = new Point(lon, lat);
		assertTrue(map.mapToScreen(p));
		return p;
	}

	/** Map coordinates of screen positions x0,y0,x1,y1,... */
	public double[] at(double... xy)
	{
		double[] m = new double[xy.length];
		for (int i = 0; i < xy.length; i += 2) {
			Point p = toMap(map, xy[i], xy[i + 1]);
			m[i] = p.x;
			m[i + 1] = p.y;
		}
		return m;
	}

	/** Whether each channel of a colour is within 40 of r, g, b. */
	public static boolean near(int color, int r, int g, int b)
	{
		return Math.abs(Color.red(color) - r) < 40 && Math.abs(Color.green(color) - g) < 40 && Math.abs(Color.blue(color) - b) < 40;
	}

	/** The same for pixel x, y of the last drawn frame. */
	public boolean near(int x, int y, int r, int g, int b)
	{
		return near(bitmap.getPixel(x, y), r, g, b);
	}

	/** Bounding box {x0, y0, x1, y1} of the last frame's pixels near a colour, or null. */
	public int[] box(int r, int g, int b)
	{
		return box(r, g, b, 0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	/** The same within the screen box x0 <= x < x1, y0 <= y < y1. */
	public int[] box(int r, int g, int b, int x0, int y0, int x1, int y1)
	{
		int[] bb = null;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if (near(x, y, r, g, b)) {
					if (bb == null) bb = new int[] { x, y, x, y };
					bb[0] = Math.min(bb[0], x); bb[1] = Math.min(bb[1], y);
					bb[2] = Math.max(bb[2], x); bb[3] = Math.max(bb[3], y);
				}
		return bb;
	}

	/** Number of dark pixels (text, rulers) of the last frame in the box x0 <= x < x1, y0 <= y < y1. */
	public int dark(int x0, int y0, int x1, int y1)
	{
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++) {
				int c = bitmap.getPixel(x, y);
				if (Color.red(c) < 100 && Color.green(c) < 100 && Color.blue(c) < 100) n++;
			}
		return n;
	}

	/** Writes the last drawn frame to target/name, to look at. */
	public void save(String name) throws Exception
	{
		save(bitmap, name);
	}

	public static void save(Bitmap bmp, String name) throws Exception
	{
		FileOutputStream out = new FileOutputStream(new File("target", name));
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
