/*
 * Checks DroydMapComponent against the sample data in four ways. Themes are listed and switched,
 * and each switch is read back through pixel colours. Themes that fail to load must leave both the
 * drawing and feature picking as they were. Logging goes to the Android log under the DroydSDK tag
 * until it is disabled, and a PrivateMapComponent is repainted and disposed. The theme tests load
 * the "testthemes" asset folder, set the data and the position, draw through ShownMap and sample
 * pixels at map coordinates.
 */
package com.galrodor.android.droyd.map;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.galrodor.android.droyd.example.SampleData;
import com.galrodor.debug.Log2;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Themes, asset folders, logging, repaint and dispose of DroydMapComponent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DroydMapComponentTest
{
	/**
	 * A test that disables logging would otherwise leave the static Log2 silenced for later tests
	 * in the same run.
	 */
	@After
	public void restoreLogging()
	{
		Log2.setLevel(Log2.ALL);
	}

	/**
	 * Copies the theme name enumeration into a list, in order, so it can be compared with List.of.
	 */
	static List<String> names(java.util.Enumeration e)
	{
		return Collections.list(e);
	}

	@Test
	public void assetFolderGivesThemesAndSetThemeSwitchesThem() throws Exception
	{
		ShownMap shown = new ShownMap(new DroydMapComponent("testthemes"));
		DroydMapComponent map = shown.map;
		map.setDataDirectory(SampleData.write(new File("target/sample-data")), 0);
		map.setPositionScale(SampleData.LON, SampleData.LAT, 8000);

		// The folder's themes come back in the order light, dark, and light is the current theme
		// before any setTheme call.
		assertEquals(List.of("light", "dark"), names(map.getThemeNames()));
		assertEquals("light", map.getTheme());
		shown.draw();
		// 8.04, 50.0 lies east of East Road and clear of every sample feature, so the pixel there
		// shows the theme's background.
		assertEquals(Color.rgb(250, 250, 250), shown.pixelAt(8.04, 50.0));

		map.setTheme("dark");
		assertEquals("dark", map.getTheme());
		shown.draw();
		assertEquals(Color.rgb(20, 20, 40), shown.pixelAt(8.04, 50.0));
		// 7.965, 50.015 lies inside the lake, so the dark theme's water colour is checked as well.
		assertEquals(Color.rgb(170, 210, 240), shown.pixelAt(7.965, 50.015));

		// An unknown theme name keeps the current theme, and the next drawing still shows the dark
		// background.
		map.setTheme("missing");
		assertEquals("dark", map.getTheme());
		shown.draw();
		assertEquals(Color.rgb(20, 20, 40), shown.pixelAt(8.04, 50.0));
	}

	@Test
	public void aThemeThatFailsToLoadLeavesTheMapAsItWas() throws Exception
	{
		ShownMap shown = new ShownMap(new DroydMapComponent("testthemes"));
		DroydMapComponent map = shown.map;
		map.setDataDirectory(SampleData.write(new File("target/sample-data")), 0);
		map.setPositionScale(SampleData.LON, SampleData.LAT, 8000);
		// An own area layer and feature are added first, so the failed switches must also keep
		// features added through the component.
		AreaLayerStyle style = new AreaLayerStyle();
		style.fillColor = OwnLayersTest.GREEN;
		map.addLayer("areas", style);
		AreaFeature area = OwnLayersTest.area(7.995, 49.978, 8.012, 49.99, null);
		map.addFeature("areas", area);
		Bitmap before = shown.draw();
		assertEquals(Color.rgb(250, 250, 250), shown.pixelAt(8.04, 50.0));

		// Each of these asset themes fails to load. After every attempt, the theme name, the whole
		// bitmap and the feature picked at 8.0, 49.985, which lies inside the added area, must be
		// as before.
		for (String name : new String[] { "steep", "nodrawgroups", "nocolour" }) {
			map.setTheme(name);
			assertEquals("light", map.getTheme());
			assertTrue(name + " draws as before", shown.draw().sameAs(before));
			Point p = ShownMap.toScreen(map, 8.0, 49.985);
			assertSame(name, area, map.getFeatureAtPixel((float)p.x, (float)p.y, 1));
		}
	}

	@Test
	public void loggingGoesToAndroidLogUntilDisabled() throws Exception
	{
		DroydMapComponent map = new DroydMapComponent("testthemes");
		// The shadow log is cleared first, so only the messages logged below are counted.
		ShadowLog.clear();
		Log2.info("first message");
		Log2.warning("failed", new IllegalStateException("cause"));
		// The flag is set on a component, yet it silences the static Log2, so the error after it
		// never reaches the log.
		map.enableLogging(false);
		Log2.error("silenced");

		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DroydSDK");
		// Two entries remain, the info and the warning, and the warning's exception is passed on
		// as the log item's throwable.
		assertEquals(2, logs.size());
		assertEquals(Log.INFO, logs.get(0).type);
		assertEquals("first message", logs.get(0).msg);
		assertEquals(Log.WARN, logs.get(1).type);
		assertEquals("cause", logs.get(1).throwable.getMessage());
	}

	@Test
	public void repaintRedrawsDisposeReleasesAndPrivateComponentGivesTheView() throws Exception
	{
		// PrivateMapComponent wraps a DroydMapComponent, which is reached through getMapComponent
		// after dispose.
		PrivateMapComponent map = new PrivateMapComponent(RuntimeEnvironment.getApplication());
		ShownMap shown = new ShownMap(map);
		map.setDataDirectory(SampleData.write(new File("target/sample-data")), 0);
		shown.draw();

		// Idling before clearing keeps invalidations left over from setup and the first draw from
		// counting.
		ShadowLooper.idleMainLooper();
		shadowOf(shown.view.canvas).clearWasInvalidated();
		map.repaint();
		ShadowLooper.idleMainLooper();
		// The looper is idled after repaint, so any posted invalidation has run before the check.
		assertTrue(shadowOf(shown.view.canvas).wasInvalidated());

		// After dispose, the wrapped component holds neither a view nor a layout.
		map.dispose();
		assertNull(map.getMapComponent().getView());
		assertNull(map.getMapComponent().getLayout());
	}
}
