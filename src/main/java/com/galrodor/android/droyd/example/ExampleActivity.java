package com.galrodor.android.droyd.example;

import android.app.Activity;
import android.os.Bundle;

import com.galrodor.android.droyd.map.DroydMapComponent;
import com.galrodor.android.droyd.map.DroydMapView;

import java.io.File;

/**
 * Example app: shows the map of a data directory with the default theme.
 * The directory comes from the intent extra "dataDirectory", else the app's files directory;
 * the position from the extras "longitude", "latitude" and "scale" (view size in metres).
 */
public class ExampleActivity extends Activity
{
	DroydMapComponent map = null;
	DroydMapView view = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		view = new DroydMapView(this);
		map = new DroydMapComponent(this);
		map.setMapView(view);
		setContentView(view);

		String dir = getIntent().getStringExtra("dataDirectory");
		map.setDataDirectory(dir != null ? new File(dir) : getFilesDir(), 0);
		map.setPositionScale(getIntent().getDoubleExtra("longitude", 8.0),
			getIntent().getDoubleExtra("latitude", 50.0),
			getIntent().getDoubleExtra("scale", 5000.0));
	}

	@Override
	protected void onDestroy()
	{
		map.dispose();
		super.onDestroy();
	}
}
