package com.galrodor.android.droyd.example;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: launches the example app with a sample data directory and writes the screen to
 * target/example.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleAppRun
{
	/** Lays out the activity's content at w x h, lets pending work run and draws it. */
	public static Bitmap screen(View root, int w, int h) throws Exception
	{
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		return bmp;
	}

	public static void save(Bitmap bmp, String name) throws Exception
	{
		FileOutputStream out = new FileOutputStream(new File("target", name));
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void showsTheSampleMap() throws Exception
	{
		File dir = SampleData.write(new File("target/sample-data"));
		Intent intent = new Intent().putExtra("dataDirectory", dir.getAbsolutePath())
			.putExtra("longitude", SampleData.LON).putExtra("latitude", SampleData.LAT)
			.putExtra("scale", 5000.0);
		ActivityController<ExampleActivity> ctl = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
		Bitmap bmp = screen(ctl.get().getWindow().getDecorView(), 480, 640);
		save(bmp, "example.png");
		assertTrue(bmp.getWidth() == 480);
		ctl.destroy();
	}
}
