/*
 * Checks that a ColorRamp loaded from "ratio:r,g,b" stops gives channel values in 0..1 through
 * colorAt, interpolating between stops and clamping outside them.
 */
package com.galrodor.map.geomap.layout.street.terrain;

import static org.junit.Assert.*;

import com.galrodor.map.geomap.render.Color;

import org.junit.Test;

public class ColorRampTest
{
	static void assertColor(float r, float g, float b, ColorScheme ramp, float ratio)
	{
		Color c = new Color();
		ramp.colorAt(ratio, c);
		// The tolerance absorbs float rounding, such as in 128/255.
		assertEquals("red at " + ratio, r, c.red, 1e-4f);
		assertEquals("green at " + ratio, g, c.green, 1e-4f);
		assertEquals("blue at " + ratio, b, c.blue, 1e-4f);
	}

	@Test
	public void interpolatesBetweenStops()
	{
		ColorScheme ramp = new ColorRamp();
		ramp.load("0:0,0,0 0.5:255,0,0\n1:0,0,1.0");
		assertColor(0, 0, 0, ramp, -1);
		// Ratio 0.25 lies halfway between black at 0 and red 255 (that is 1) at 0.5, so red is
		// 0.5.
		assertColor(0.5f, 0, 0, ramp, 0.25f);
		assertColor(1, 0, 0, ramp, 0.5f);
		assertColor(0.5f, 0, 0.5f, ramp, 0.75f);
		assertColor(0, 0, 1, ramp, 1);
		assertColor(0, 0, 1, ramp, 7);
	}

	@Test
	public void channelsScaleAndClampAndIncompleteStopIsIgnored()
	{
		ColorRamp ramp = new ColorRamp();
		// "20:255" has one channel only and is dropped, so the last stop is ratio 10, and ratio 20
		// clamps to it; 300 clamps to 1 and -5 to 0.
		ramp.load("0:128,300,-5 10:0.5,2.0,0.25 20:255");
		assertColor(128/255f, 1, 0, ramp, 0);
		assertColor(0.5f, 1, 0.25f, ramp, 20);
	}
}
