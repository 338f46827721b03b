package com.galrodor.map.geomap.gui.tooltip;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.galrodor.android.droyd.example.SampleData;
import com.galrodor.android.droyd.map.DroydMapComponent;
import com.galrodor.android.droyd.map.Point;
import com.galrodor.android.droyd.map.ShownMap;
import com.galrodor.android.geomap.support.AssetResourceLoader;
import com.galrodor.android.geomap.touch.MapCanvasView;
import com.galrodor.map.geomap.feature.smd.SmdFileWriter;
import com.galrodor.map.geomap.util.TimerThread;
import com.galrodor.stubs.TooltipImageServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Tooltips (theme controlthemes/tooltips, delay 500 ms): a pointer resting on a feature shows the
 * tooltip of the factory the theme gives it; the image tooltips call the loopback stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TooltipTest
{
	static final int LAKE_IMAGE = Color.rgb(255, 0, 255), STATION_IMAGE = Color.rgb(0, 128, 255);
	static final int TEXT_FILL = Color.rgb(255, 255, 160), TABLE_FILL = Color.rgb(220, 255, 220);
	static final long DELAY = 500;	// the themes' tooltip delay

	TooltipImageServer server;
	File data;
	ShownMap shown;

	static byte[] png(int color)
	{
		Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Before
	public void startServer() throws Exception
	{
		server = new TooltipImageServer();
		server.putImage("Lake", png(LAKE_IMAGE));
		server.putImage("Station", png(STATION_IMAGE));
		// the sample data and a pond that the server has no image of
		data = SampleData.write(new File("target/sample-controls-tooltips"));
		SmdFileWriter ponds = new SmdFileWriter().precision(1e-6).bounds(7.9, 49.9, 0.2, 0.2);
		ponds.area("water", new double[][] { { 8.03, 49.99, 8.05, 49.99, 8.05, 50.01, 8.03, 50.01 } }, "name", "Pond");
		ponds.write(new File(data, "ponds.smd"));
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** Shows the sample map with a theme whose PORT is replaced by the server's port. */
	void show(String theme) throws Exception
	{
		shown = new ShownMap(new DroydMapComponent("controlthemes"));
		final String port = Integer.toString(server.getPort());
		AssetResourceLoader resources = new AssetResourceLoader(null, "controlthemes", true) {
			@Override
			public InputStream openStream(String name)
			{
				InputStream in = super.openStream(name);
				if (!name.endsWith(".cfg")) return in;
				try {
					String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
					return new ByteArrayInputStream(text.replace("PORT", port).getBytes(StandardCharsets.ISO_8859_1));
				} catch (Exception e) {
					return null;
				}
			}
		};
		((MapCanvasView)shown.view.getChildAt(0)).getMapComponent().loadTheme("themes/" + theme + ".cfg", resources);
		// as DroydMapComponent.setTheme does after loading a theme
		shown.map.setMapUpdatePolicy(DroydMapComponent.MAP_UPDATE_BASIC);
		shown.map.setDataDirectory(data, 0);
		shown.map.setPositionScale(SampleData.LON, SampleData.LAT, 8000);
		shown.map.setTouchControl(DroydMapComponent.TOUCH_CONTROL_DRAG_TO_MOVE);
		shown.draw();
	}

	/** Puts a finger down at the screen position of (lon,lat) and moves it there. */
	Point point(double lon, double lat)
	{
		Point p = new Point(lon, lat);
		shown.map.mapToScreen(p);
		long t = SystemClock.uptimeMillis();
		shown.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float)p.x, (float)p.y, 0));
		shown.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (float)p.x, (float)p.y, 0));
		return p;
	}

	/** Points at (lon,lat), lets the pointer rest longer than the delay and draws. */
	Point rest(double lon, double lat) throws Exception
	{
		Point p = point(lon, lat);
		awaitDelay();
		shown.draw();
		return p;
	}

	/**
	 * Waits until the timer has run the controller's task of the last move, which posts the refresh
	 * to the main looper: a task due the delay from now runs after it.
	 */
	static void awaitDelay() throws Exception
	{
		CountDownLatch due = new CountDownLatch(1);
		TimerThread.getInstance().schedule(DELAY, due::countDown);
		assertTrue("timer ran within 10 s", due.await(10, TimeUnit.SECONDS));
	}

	/** Draws at once, after the tasks due now. */
	void drawNow()
	{
		ShadowLooper.idleMainLooper();
		shown.bitmap = Bitmap.createBitmap(shown.view.getWidth(), shown.view.getHeight(), Bitmap.Config.ARGB_8888);
		shown.view.draw(new Canvas(shown.bitmap));
	}

	/** Pixels of a colour in the 40 x 30 box above and right of p, where a tooltip sits. */
	int pixels(Point p, int color)
	{
		int n = 0;
		for (int y = (int)p.y - 30; y < (int)p.y; y++)
			for (int x = (int)p.x; x < (int)p.x + 40; x++)
				if (shown.bitmap.getPixel(x, y) == color) n++;
		return n;
	}

	@Test
	public void restingPointerShowsTheTooltipOfTheFeaturesFactory() throws Exception
	{
		show("tooltips");
		Point p = rest(7.975, 50.005);
		shown.save("tooltip-wikipedia-image.png");
		assertTrue("image named by the API call", pixels(p, LAKE_IMAGE) > 500);
		p = rest(8.035, 50.03);
		shown.save("tooltip-image.png");
		assertTrue("image from the URL", pixels(p, STATION_IMAGE) > 500);
		p = rest(7.97, 49.97);
		shown.save("tooltip-text.png");
		assertTrue("text box", pixels(p, TEXT_FILL) > 200);
		p = rest(8.0, 50.0);
		shown.save("tooltip-table.png");
		assertTrue("table", pixels(p, TABLE_FILL) > 200);
	}

	@Test
	public void tooltipWaitsForTheDelayAndGoesWithTheNextMove() throws Exception
	{
		show("tooltips");
		long moved = System.currentTimeMillis();
		Point p = point(8.0, 50.0);
		drawNow();
		// the timer is due DELAY after the move at the earliest; a loaded machine may be past it
		if (System.currentTimeMillis() - moved < DELAY)
			assertEquals("before the delay", 0, pixels(p, TABLE_FILL));
		awaitDelay();
		shown.draw();
		assertTrue("after the delay", pixels(p, TABLE_FILL) > 200);
		point(7.985, 50.035);
		drawNow();
		assertEquals("moved on", 0, pixels(p, TABLE_FILL));
	}

	@Test
	public void featureWhoseCallYieldsNoImageShowsNoneAndIsAskedOnce() throws Exception
	{
		show("tooltips");
		Point p = rest(8.04, 50.0);
		shown.save("tooltip-no-image.png");
		int pond = shown.bitmap.getPixel((int)p.x + 20, (int)p.y - 15);
		assertEquals("no tooltip on the pond", Color.rgb(170, 210, 240), pond);
		p = rest(8.04, 49.995);
		assertEquals(Color.rgb(170, 210, 240), shown.bitmap.getPixel((int)p.x + 20, (int)p.y - 15));
		assertEquals("API calls", 1, server.getRequests());
	}

	@Test
	public void tooltipsOfATiltedMapFindTheFeatureUnderThePointer() throws Exception
	{
		show("tooltips-tilted");
		Point p = rest(8.0, 50.0);
		assertTrue("table of the town hall", pixels(p, TABLE_FILL) > 200);
		p = rest(7.97, 49.97);
		shown.save("tooltip-tilted.png");
		assertTrue("text of the road in the near part", pixels(p, TEXT_FILL) > 200);
	}
}
