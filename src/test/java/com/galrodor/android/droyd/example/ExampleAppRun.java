/*
 * Launches the example activity over freshly written sample data, captures its window at 480 by
 * 640 pixels, saves the capture as example.png and checks only its width.
 */
package com.galrodor.android.droyd.example;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import com.galrodor.android.droyd.map.ShownMap;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the example app with a sample data directory and writes the screen to
 * target/example.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleAppRun
{
	@Test
	public void showsTheSampleMap() throws Exception
	{
		// SampleData.write fills target/sample-data and returns that directory, so the intent can
		// carry its absolute path.
		File dir = SampleData.write(new File("target/sample-data"));
		// The extras give the data directory, a centre at the sample's longitude and latitude, and
		// a scale of 8000.
		Intent intent = new Intent().putExtra("dataDirectory", dir.getAbsolutePath())
			.putExtra("longitude", SampleData.LON).putExtra("latitude", SampleData.LAT)
			.putExtra("scale", 8000.0);
		ActivityController<ExampleActivity> ctl = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
		Bitmap bmp = ShownMap.screen(ctl.get().getWindow().getDecorView(), 480, 640);
		ShownMap.save(bmp, "example.png");
		assertTrue(bmp.getWidth() == 480);
		// Destroying the controller runs the activity through its teardown callbacks before the
		// test ends.
		ctl.destroy();
	}
}
