package com.galrodor.android.droyd.example;

import com.galrodor.map.geomap.feature.smd.SmdFileWriter;

import java.io.File;
import java.io.IOException;

/**
 * Test data: a small town around 8.0 E / 50.0 N in two SMD files, a lake with a road and points
 * of interest, for the example app run and the map display tests.
 */
public class SampleData
{
	public static final double LON = 8.0, LAT = 50.0;

	/** Writes town.smd (lake, roads) and places.smd (points of interest) into dir. */
	public static File write(File dir) throws IOException
	{
		dir.mkdirs();
		SmdFileWriter town = new SmdFileWriter().precision(1e-6).bounds(7.9, 49.9, 0.2, 0.2);
		town.area("water", new double[][] { { 7.96, 49.99, 7.99, 49.99, 7.99, 50.02, 7.96, 50.02 } }, "name", "Lake");
		town.line("road", new double[] { 7.95, 49.97, 8.05, 49.97 }, "name", "South Street");
		town.line("road", new double[] { 8.02, 49.95, 8.02, 50.05 }, "name", "East Road");
		town.write(new File(dir, "town.smd"));
		SmdFileWriter places = new SmdFileWriter().precision(1e-6).bounds(7.9, 49.9, 0.2, 0.2);
		places.point("poi", 8.0, 50.0, "name", "Town Hall");
		places.point("poi", 8.035, 50.03, "name", "Station");
		places.write(new File(dir, "places.smd"));
		return dir;
	}
}
