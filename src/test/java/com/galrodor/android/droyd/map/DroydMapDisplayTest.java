package com.galrodor.android.droyd.map;

import static org.junit.Assert.*;

import android.graphics.Color;

import com.galrodor.android.droyd.example.SampleData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Show a map: the default theme's map of two SMD files through DroydMapComponent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DroydMapDisplayTest
{
	static boolean near(int color, int r, int g, int b)
	{
		return Math.abs(Color.red(color) - r) < 12 && Math.abs(Color.green(color) - g) < 12
			&& Math.abs(Color.blue(color) - b) < 12;
	}

	/** Number of dark pixels (text, scale bar) in a box of the last frame. */
	static int dark(ShownMap shown, int x0, int y0, int x1, int y1)
	{
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++) {
				int c = shown.bitmap.getPixel(x, y);
				if (Color.red(c) < 100 && Color.green(c) < 100 && Color.blue(c) < 100) n++;
			}
		return n;
	}

	@Test
	public void showsFeaturesOfTwoSmdFilesInTheThemesColours() throws Exception
	{
		ShownMap shown = ShownMap.sample();
		shown.save("display.png");

		assertTrue("background", near(shown.pixelAt(7.985, 50.035), 242, 239, 233));
		assertTrue("lake", near(shown.pixelAt(7.965, 50.015), 170, 210, 240));
		assertTrue("road", near(shown.pixelAt(8.02, 50.01), 255, 255, 255));
		assertTrue("town hall", near(shown.pixelAt(8.0, 50.0), 200, 40, 40));
		assertTrue("station (second file)", near(shown.pixelAt(8.035, 50.03), 200, 40, 40));

		// the lake's name is written in its middle
		Point p = new Point(7.975, 50.005);
		shown.map.mapToScreen(p);
		int x = (int)p.x, y = (int)p.y;
		assertTrue("label", dark(shown, x - 30, y - 10, x + 30, y + 10) > 10);
		// the scale bar in the lower left corner
		assertTrue("scale bar", dark(shown, 0, shown.bitmap.getHeight() - 40, 120, shown.bitmap.getHeight()) > 50);
	}
}
