/*
 * Combines several SMD feature sources, kept in parts, into one worker-thread feature loader.
 * loadPart configures each part and gives it a feature collection; block loads, flushes, clearing,
 * bounds and closing are then forwarded to every part in list order. When useOriginal is set, all
 * parts share the collection under the loader's own name; otherwise each part gets the collection
 * named after it. The union of the parts' bounds is cached and reset whenever a part is added.
 */
package com.galrodor.map.geomap.feature.smd;

import com.galrodor.debug.Log2;
import com.galrodor.map.geomap.util.resource.ResourceSource;
import com.galrodor.map.geomap.util.list.ObjectList;
import com.galrodor.map.geomap.feature.BoundedFeatureFilter;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureIterator2;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.sdf.SdfNode;

import java.io.IOException;

public class SMDFeatureLoader extends WorkerThreadFeatureLoader {
	ObjectList parts = null;
	boolean compressShapes = false;

	public SMDFeatureLoader() {
		parts = new ObjectList();
		exportEnabled = true;
	}

	public SMDFeatureLoader(String name) {
		super(name);
		parts = new ObjectList();
		exportEnabled = true;
	}

	@Override
	public void init(SdfNode config, ResourceSource source) throws IOException {
		super.init(config, source);
		editable = config.getBoolean("editable", false);
		if (editable) {
			// Editable loading switches off the shared collection, so each part gets its own named
			// collection.
			useOriginal = false;
		}
		compressShapes = config.getBoolean("compressShapes", false);
	}

	boolean useOriginal = true;

	public void setUseOriginal(boolean useOriginal) { this.useOriginal = useOriginal;}

	@Override
	protected FeatureCollection getCollection(String logicalName) {
		// The logical name is ignored here, so every part maps to the collection under the
		// loader's name.
		if (useOriginal) {
			return super.getCollection(name); 
		}
		else {
			return super.getCollection(logicalName);
		}
	}

	public void loadPart(SmdFeatureSource part) {
		// Settings are applied before the collection is set. If getting the collection throws, the
		// trace is printed and the part is still added.
		part.setCompactGeometry(compressShapes);
		part.setSimpleGeometry(editable);
		part.setLoader(this);
		try {
			part.setFeatures(getCollection(part.getName()));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		parts.add(part);
		// Dropping the cached box makes the next getBoundingBox include the new part.
		boundingBox = null;
	}

	@Override
	public boolean exportFeatures(FeatureCollection features) {
		super.exportFeatures(features);
		// Both branches hand the same value, null included, to every part.
		if (features != null) {
			for (int pi = 0; pi < parts.size; pi++) {
				((SmdFeatureSource)parts.elements[pi]).setFeatures(features);
			}
		}
		else {
			for (int pi = 0; pi < parts.size; pi++) {
				((SmdFeatureSource)parts.elements[pi]).setFeatures(features);
			}
		}
		return true;
	}

	@Override
	protected void onLoadFinished() {
		for (int fi = 0; fi < parts.size; fi++) {
			((SmdFeatureSource)parts.elements[fi]).flush();
		}
	}

	@Override
	protected void loadBlock(FeatureLoadBlock block) {
		// A failing part is logged and skipped, so the remaining parts still load this block.
		for (int fi = 0; fi < parts.size; fi++) {
			SmdFeatureSource part = (SmdFeatureSource)parts.elements[fi];
			try {
				part.loadBlock(block);
			}
			catch (Exception ex) {
				Log2.error("error when loading features from " + part.getName(), ex);
			}
		}
	}

	boolean visible = true;

	public void setVisible(boolean status) { visible = status; }

	BoundingBox boundingBox = null;

	@Override
	public boolean getBoundingBox(BoundingBox bounds) {
		// The box is computed once from all parts; later calls copy the cached box until loadPart
		// resets it.
		if (boundingBox == null) {
			boundingBox = new BoundingBox();
			BoundingBox sourceBox = new BoundingBox();
			for (int pi = 0; pi < parts.size; pi++) {
				((SmdFeatureSource)parts.elements[pi]).getBounds(sourceBox);
				boundingBox.addBoundingBox(sourceBox);
			}
		}
		bounds.setTo(boundingBox);
		return true;
	}

	@Override
	public void clear() {
		super.clear();
		for (int fi = 0; fi < parts.size; fi++) {
			((SmdFeatureSource)parts.elements[fi]).unlockAndClear();
		}
	}

	@Override
	public void clearUpTo(BoundedFeatureFilter[] filters) {
		super.clearUpTo(filters);
		// Any exception stops reindexing at that point with a printed trace; the super call has
		// already run by then.
		try {
		// The shapes of every part are cleared first, because the shared collection is walked only
		// once and its features are routed back to their parts by id.
		if (useOriginal) {
			for (int pi = 0; pi < parts.size; pi++) {
				((SmdFeatureSource)parts.elements[pi]).clearShapes();
			}
			FeatureIterator2 fit = getCollection(name).getFeatures();
			Feature feature;
			while ((feature = fit.next()) != null) {
				// the upper 32 bits of a feature id select its part
				int pi = (int) (feature.id >>> 32);
				((SmdFeatureSource)parts.elements[pi]).indexFeature(feature);
			}
		}
		else {
			for (int pi = 0; pi < parts.size; pi++) {
				SmdFeatureSource part = (SmdFeatureSource)parts.elements[pi];
				// The collection is fetched before the shapes are cleared, then each of its
				// features is indexed again into its own part.
				FeatureCollection source = part.getFeatures();
				part.clearShapes();
				FeatureIterator2 fit = source.getFeatures();
				Feature feature;
				while ((feature = fit.next()) != null) {
					part.indexFeature(feature);
				}
			}
		}
		}
		catch (Exception ex) { ex.printStackTrace(); }
	}

	@Override
	public void dispose() {
		// The loads are cancelled and a running one finished before the files are closed.
		super.dispose();
		// Parts are closed in list order after the base dispose returns.
		for (int fi = 0; fi < parts.size; fi++) {
			((SmdFeatureSource)parts.elements[fi]).close();
		}
	}
}
