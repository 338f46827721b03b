package com.galrodor.map.geomap.layout.street.top;

import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.map.geomap.geo.BoundingBox;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test loader of the "loading" theme: starts its first load when the test says go and holds every
 * block until the test releases it, a quarter done, so that the loader is busy while the map is
 * drawn. It loads no features.
 */
public class HeldLoader extends WorkerThreadFeatureLoader
{
	static CountDownLatch go, loading, release;

	static void reset()
	{
		go = new CountDownLatch(1);
		loading = new CountDownLatch(1);
		release = new CountDownLatch(1);
	}

	@Override
	protected void initialize()
	{
		await(go);
	}

	@Override
	protected void loadBlock(FeatureLoadBlock block)
	{
		loading.countDown();
		await(release);
	}

	static void await(CountDownLatch latch)
	{
		try {
			latch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
	}

	@Override
	protected double getProgress()
	{
		return 0.25;
	}

	@Override
	public boolean getBoundingBox(BoundingBox result)
	{
		return false;
	}
}
